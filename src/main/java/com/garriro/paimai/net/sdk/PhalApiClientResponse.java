package com.garriro.paimai.net.sdk;

/*
* 接口返回结果
*
* ret: 200 表示成功, 408 表示请求失败(网络/IO), 其他为服务端的错误码
* data: 返回 JSON 中 "data" 的文本
* msg: 提示信息
*/
public class PhalApiClientResponse {

    private int ret;
    private String data;
    private String msg;

    public PhalApiClientResponse(int ret, String data, String msg) {
        this.ret = ret;
        this.data = data;
        this.msg = msg;
    }

    public int getRet() {
        return ret;
    }

    public String getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }
}
