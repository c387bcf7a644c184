package com.siit.image.wscommon.obj.base;

/** Stand-in for SIIT's com.siit.image.wscommon.obj.base.Safety: the &lt;safety&gt; part of a request. */
public class Safety {
    private String clientcode;
    private String servicecode;
    private String time;
    private String ticket;

    public String getClientcode() {
        return clientcode;
    }

    public void setClientcode(String clientcode) {
        this.clientcode = clientcode;
    }

    public String getServicecode() {
        return servicecode;
    }

    public void setServicecode(String servicecode) {
        this.servicecode = servicecode;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
