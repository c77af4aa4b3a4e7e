/*
 * Holds one request until its answer is complete. The request id, function id and listener are
 * fixed at construction, while extra may be set at any later time. Partial answers are appended to
 * dataList through the reference the getter returns.
 */
package trade;

import com.talsaza.femas.deep.api.IFmTradeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 等待应答的请求：请求号、功能号、监听器、附加数据，以及分条应答收集到的结果。
 */
public class PendingRequest {
    private final int requestId;
    private final int funcId;
    private final IFmTradeListener listener;
    private final List<Object> dataList = new ArrayList<>();
    private Object extra;

    public PendingRequest(int requestId, int funcId, IFmTradeListener listener) {
        this.requestId = requestId;
        this.funcId = funcId;
        this.listener = listener;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getFuncId() {
        return funcId;
    }

    public IFmTradeListener getListener() {
        return listener;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /**
     * Returns the list itself, not a copy, so what a caller adds accumulates here for the next
     * part of the answer.
     */
    public List<Object> getDataList() {
        return dataList;
    }
}
