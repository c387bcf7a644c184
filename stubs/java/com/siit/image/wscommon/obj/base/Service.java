package com.siit.image.wscommon.obj.base;

/** Stand-in for SIIT's com.siit.image.wscommon.obj.base.Service: the marker of one &lt;service&gt; of a request. */
public interface Service {
}
