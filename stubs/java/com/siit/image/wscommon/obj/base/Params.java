package com.siit.image.wscommon.obj.base;

/** Stand-in for SIIT's com.siit.image.wscommon.obj.base.Params: a request's safety and serverbody. */
public class Params {
    private Safety safety;
    private Serverbody serverbody;

    public Safety getSafety() {
        return safety;
    }

    public void setSafety(Safety safety) {
        this.safety = safety;
    }

    public Serverbody getServerbody() {
        return serverbody;
    }

    public void setServerbody(Serverbody serverbody) {
        this.serverbody = serverbody;
    }
}
