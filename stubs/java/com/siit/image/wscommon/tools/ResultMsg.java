package com.siit.image.wscommon.tools;

/** Stand-in for SIIT's com.siit.image.wscommon.tools.ResultMsg: an answer's result, serviceid, success and errormsg. */
public class ResultMsg {
    private String result;
    private String serviceid;
    private String success;
    private String errormsg;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setServiceid(String serviceid) {
        this.serviceid = serviceid;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getErrormsg() {
        return errormsg;
    }

    public void setErrormsg(String errormsg) {
        this.errormsg = errormsg;
    }
}
