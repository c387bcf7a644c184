package com.siit.image.wscommon.obj.base;

import java.util.List;

/** Stand-in for SIIT's com.siit.image.wscommon.obj.base.Serverbody: the &lt;serverbody&gt; part of a request. */
public class Serverbody {
    private String servername;
    private String servertype;
    private List<Service> services;

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getServertype() {
        return servertype;
    }

    public void setServertype(String servertype) {
        this.servertype = servertype;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }
}
