/*
 * Holds the host, port and address of the external image system and loads them from the enabled
 * row of bas_imageconfig.
 */
package kd.bos.imageplatform.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 影像系统连接的参数
 */
public class ImageConfig {
//  影像系统IP端口
    private String IP;
    private String Port;
//  影像系统地址
    private String Url;

    private static final Log log = LogFactory.getLog(ImageConfig.class);

    public String getIP() {
        return IP;
    }

    public void setIP(String iP) {
        IP = iP;
    }

    public String getPort() {
        return Port;
    }

    public void setPort(String port) {
        Port = port;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    /**
     * 从数据库获取已启用的影像系统连接参数
     *
     * @return
     */
    public  static ImageConfig getConfig() {
        // Takes one row whose enable field is "A". Each field is converted with toString, so a
        // null field throws NullPointerException. Only the address is trimmed, so spaces around
        // the IP or port are kept.
        ORM orm = ORM.create();
        QFilter filter = new QFilter("enable", "=", "A");
        DynamicObject imageConfigObj = orm.queryOne("bas_imageconfig", new QFilter[]{filter});
        ImageConfig imageConfig = new ImageConfig();
        imageConfig.setIP(imageConfigObj.get("imagesystermip").toString());
        imageConfig.setPort(imageConfigObj.get("imageport").toString());
        imageConfig.setUrl(imageConfigObj.get("imageurl").toString().trim());
        return imageConfig;
    }

}
