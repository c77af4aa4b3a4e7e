/*
 * Formats a byte count as B, KB, MB or GB, dividing by 1024 at each step with integer division.
 */
package org.syvarel.hybridx;

public class FileSizeFormatter {

    public static String format(long size) {
        if (size < 1024) {
            return size + "B";
        } else {
            long kb = size / 1024;
            if (kb < 1024) {
                return kb + "KB";
            } else {
                long mb = kb / 1024;
                long scaled = mb * 100;
                if (mb < 1024) {
                    // mb is whole, so this always prints .0, as 5.0MB for 5,500,000 bytes; in the
                    // GB branch 1536 MB gives scaled 150 and prints 1.50GB.
                    return (scaled / 100) + "." + (scaled % 100) + "MB";
                } else {
                    scaled /= 1024;
                    return (scaled / 100) + "." + (scaled % 100) + "GB";
                }
            }
        }
    }
}
