/*
 * Rewrites old support-library references in compiled class files so they name androidx and
 * material types instead. main walks each directory argument, gathers its .class files, and sends
 * each one through ASM. A ClassReader feeds a ClassRemapper that renames every referenced class
 * through one Remapper, and the ClassWriter's bytes overwrite the file. The Remapper keeps no
 * state, so one instance serves all files.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step: the refresh-layout AARs (io.github.scwang90) are compiled against the old Android
 * support library; this points their classes, in place, at the androidx classes the app uses, as
 * Android's jetifier would. Usage: java -cp ASM_JARS scripts/Jetify.java CLASSES_DIR...
 */
public class Jetify {
    /**
     * Prefix pairs are checked top to bottom and the first match wins, so a specific class entry
     * must stay above the broader package entry it shares a prefix with. ViewPager sits above
     * "android/support/v4/view/", so it lands in androidx/viewpager rather than
     * androidx/core/view.
     */
    private static final String[][] MAP = {
            {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
            {"android/support/v4/view/", "androidx/core/view/"},
            {"android/support/v4/content/", "androidx/core/content/"},
            {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
            {"android/support/v4/app/", "androidx/fragment/app/"},
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
            {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
            {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
            {"android/support/annotation/", "androidx/annotation/"},
    };

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (String[] m : MAP) {
                    if (name.startsWith(m[0])) {
                        // Only the prefix is swapped and the rest is kept:
                        // "android/support/v4/view/ViewPager$OnPageChangeListener" becomes
                        // "androidx/viewpager/widget/ViewPager$OnPageChangeListener".
                        return m[1] + name.substring(m[0].length());
                    }
                }
                return name;
            }
        };
        for (String dir : args) {
            // An argument that is not a directory is skipped silently, with no error.
            if (!Files.isDirectory(Paths.get(dir))) {
                continue;
            }
            List<Path> classes;
            try (Stream<Path> walk = Files.walk(Paths.get(dir))) {
                // The whole list is collected, and the walk stream closed, before any file is
                // rewritten.
                classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path file : classes) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, remapper), 0);
                Files.write(file, writer.toByteArray());
            }
        }
    }
}
