/*
 * Holds one trade response as fastjson fills it: a data string, an error code, id and message, a
 * function id, a request id and two separate integer values, is_last and IsLast. The @JSONField
 * name ties the wire key "IsLast" to its own field and setter, apart from is_last. Nothing here
 * validates or links the fields; each is read and written through its own getter and setter.
 */
package com.talsaza.femas.deep.bean.trade;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONField;

public class FmTradeResp implements Serializable {
    private String  data ;
    private String  errorCode ;
    /**
     * Kept apart from IsLast; a payload may fill one, both or neither, so readers must check the
     * one their source actually sends, and an absent value stays 0.
     */
    private int     is_last;
    private int     error_id;
    private String  error_msg;
    private int     func_id;
    private int     request_id;

    @JSONField(name = "IsLast")
    private int     IsLast;

    public String getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getError_id() {
        return error_id;
    }

    public String getError_msg() {
        return error_msg;
    }

    public int getFunc_id() {
        return func_id;
    }

    public int getIsLast() {
        return IsLast;
    }

    public int getIs_last() {
        return is_last;
    }

    public int getRequest_id() {
        return request_id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setError_id(int error_id) {
        this.error_id = error_id;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setFunc_id(int func_id) {
        this.func_id = func_id;
    }

    // fastjson maps setters by name, so the wire name is given here too.
    @JSONField(name = "IsLast")
    public void setIsLast(int isLast) {
        IsLast = isLast;
    }

    public void setIs_last(int is_last) {
        this.is_last = is_last;
    }

    public void setRequest_id(int request_id) {
        this.request_id = request_id;
    }

}
