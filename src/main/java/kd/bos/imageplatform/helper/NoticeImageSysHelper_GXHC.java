/*
 * Connects the image platform's operations to a SOAP image service. Each supported operation asks
 * the shared SiitParamsHelper for a request object and serializes it to XML. invoke wraps that XML
 * in a SOAP envelope and posts it to an endpoint built from ImageConfig. XmlParseUtil then turns
 * the reply into a ResultMsg, where result "0" counts as success. Errors raised inside an
 * operation's try block are logged and rethrown as KDBizException with a localized message, while
 * several overrides return fixed values without contacting the service.
 */
package kd.bos.imageplatform.helper;

import com.siit.image.wscommon.tools.ResultMsg;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSys2getScanHomeInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysCancelRescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.pojo.ParamsSiit;
import kd.bos.imageplatform.service.ImageConfig;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.imageplatform.util.XmlParseUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class NoticeImageSysHelper_GXHC extends NoticeImageSysHelper
{
    private static final String BOS_MSERVICE_FORM = "bos-mservice-form";
    public final String symbol = "GXHC";
    private static final int CONNECTIONTIMEOUT = 5000;  //连接超时时间毫秒
    private static final int READTIMEOUT       = 30000; //读取超时时间毫秒
    private static final Log log = LogFactory.getLog(NoticeImageSysHelper_GXHC.class);
    /**
     * One static instance builds the request parameters for every call on every instance of this
     * helper.
     */
    private static final SiitParamsHelper siitParamsHelper = new SiitParamsHelper();

    /**
     * 推待办
     * 接口请求方式：post
     * 调用接口函数：ImageInterfaceService
     */
    @Override
    public String startWorkFlow(NoticeImageSysStartWorkFlow startWorkFlow) throws Exception
    {
        try
        {
            // Overwrites any org id the caller set with the root org id before the parameters are
            // built.
            String rootOrgId = String.valueOf( OrgUnitServiceHelper.getRootOrgId());
            startWorkFlow.setOrgId(rootOrgId);
            String userId = startWorkFlow.getUserId();
            // Loads the user record by the incoming user id so its phone field can be read.
            DynamicObject userObject = BusinessDataServiceHelper.loadSingle(userId,"bos_user");
            Object phone = userObject.get("phone");
            // When the phone text is non-empty, it replaces the user id, so the request carries
            // the phone instead of the internal id.
            if ( StringUtils.isNotEmpty(String.valueOf(phone)))
            {
                startWorkFlow.setUserId(String.valueOf(phone));
            }
            ParamsSiit paramsSiit = siitParamsHelper.buildStartWorkFlowParams(startWorkFlow);
            String xml = paramsSiit.toXml();
            log.info("推待办-国信获得影像调阅地址,输入参数值为:"+xml);
            String result = invoke(xml);
            log.info("推待办-国信获得影像调阅地址,结果参数值为:"+result);
            ResultMsg resultMsg = XmlParseUtil.getResultMsg(result);
            // The remote "0" is translated into this platform's success value "1".
            if( "0".equals(resultMsg.getResult()) )
            {
                //开单成功
                return "1";
            }
            else
            {
                //开单失败 失败原因
                log.error("国信合成触发单据扫描流程接口,接口返回为1失败:"+resultMsg.getErrormsg());
                // A remote failure is returned as the error text rather than thrown, so callers
                // must compare the result with "1" to tell success from failure.
                return resultMsg.getErrormsg();
            }
        }
        catch (Exception e)
        {
            log.error("国信合成触发单据扫描流程接口失败:"+e.getMessage() ,e);
            // The catch covers parameter building, the HTTP call and parsing alike, and each cause
            // reaches the caller as one localized message carrying the original message text.
            throw new KDBizException(String.format(ResManager.loadKDString("国信合成触发单据扫描流程接口失败：%1$s", "NoticeImageSysHelper_GXHC_0", "bos-image-formplugin"), e.getMessage()));
        }
    }

    @Override
    public String getScanHomeUrl(NoticeImageSys2getScanHomeInfo scanHomeInfo) throws Exception
    {
        // Returns null without calling the service.
        return null;
    }

    /**
     * 国信重扫影像
     */
    @Override
    public String rescan(NoticeImageSys2RescanInfo rescanInfo) throws Exception
    {
        try
        {
            ParamsSiit paramsSiit = siitParamsHelper.buildRescanParams(rescanInfo);
            String xml = paramsSiit.toXml();
            log.info("国信退回重扫影像,输入参数值为:"+xml);
            String result = invoke(xml);
            log.info("国信退回重扫影像,结果参数值为:"+result);
            ResultMsg resultMsg = XmlParseUtil.getResultMsg(result);
            if( "0".equals(resultMsg.getResult()) )
            {
                //  重扫成功
                return "1";
            }
            else
            {
                // 重扫影像失败 失败原因
                log.error("国信退回重扫影像失败,接口返回为1失败:"+resultMsg.getErrormsg());
                // This exception is caught by the catch below and wrapped again, so the caller
                // sees the remote error text inside the localized rescan-failure message.
                throw new KDBizException(resultMsg.getErrormsg());
            }
        }
        catch (Exception e)
        {
            log.error("国信退回重扫影像失败:"+e.getMessage(),e);
            throw new KDBizException(String.format(ResManager.loadKDString("国信退回重扫影像失败：%1$s", "NoticeImageSysHelper_GXHC_1", "bos-image-formplugin"), e.getMessage()));

        }
    }

    @Override
    public String cancelRescan(NoticeImageSysCancelRescanInfo cancelRescanInfo) throws Exception
    {
        // Cancelling a rescan throws unconditionally, whatever the input.
        throw new KDBizException(ResManager.loadKDString("国信合成影像系统不支持取消影像退回重扫！","NoticeImageSysHelper_GXHC_4", "bos-image-formplugin"));
	}
	
    @Override
    public String viewPhoto(NoticeImageSysViewInfo viewPhotoInfo) throws Exception
    {
        // Stays null unless the service reports "0", so a remote failure reaches the caller as a
        // null URL rather than an exception.
        String url = null;
        try
        {
            ParamsSiit paramsSiit = siitParamsHelper.buildCreateImagePathParams(viewPhotoInfo);
            String xml = paramsSiit.toXml();
            log.info("国信获得影像调阅地址,输入参数值为:"+xml);
            String result = invoke(xml);
            log.info("国信获得影像调阅地址,结果参数值为:"+result);
            ResultMsg resultMsg = XmlParseUtil.getResultMsg(result);
            if( "0".equals(resultMsg.getResult()) )
            {
                // On success the viewing address is carried in the success field of the parsed
                // reply.
                url = resultMsg.getSuccess();
            }
            else
            {
                log.error("获得影像调阅地址失败,接口返回为1失败:"+resultMsg.getErrormsg());
            }
            return url;
        }
        catch (Exception e)
        {
            log.error("获得影像调阅 地址失败:"+e.getMessage(),e);
            throw new KDBizException(String.format(ResManager.loadKDString("获得影像调阅地址失败：%1$s", "NoticeImageSysHelper_GXHC_2", "bos-image-formplugin"), e.getMessage()));
        }
    }

    @Override
    public String viewPhotoOnPhone() throws Exception
    {
        return null;
    }

    @Override
    public String viewPhotos() throws Exception
    {
        return null;
    }

    @Override
    public String viewPhotosOnPhone() throws Exception
    {
        return null;
    }

    @Override
    public String imageUpload() throws Exception
    {
        return null;
    }

    @Override
    public String synVoucherInfo() throws Exception
    {
        return null;
    }

    @Override
    public String deleteImage() throws Exception
    {
        // Reports "1" without contacting the service; removal on the remote side goes through
        // destroyImage.
        return "1";
    }

    /**
     * 国信删除影像
     */
    @Override
    public String destroyImage(NoticeImageSysDestroyInfo destroyInfo) throws Exception
    {
        try
        {
            // Deletion is requested with the reject-bill parameters built from the destroy info.
            ParamsSiit paramsSiit = siitParamsHelper.buildRejectBillParams(destroyInfo);
            String xml = paramsSiit.toXml();
            log.info("国信删除影像,输入参数值为:"+xml);
            String result = invoke(xml);
            log.info("国信删除影像,结果参数值为:"+result);
            ResultMsg resultMsg = XmlParseUtil.getResultMsg(result);
            if( "0".equals(resultMsg.getResult()) )
            {
                //删除影像成功
                return "1";
            }
            else
            {
                //删除影像失败 失败原因
                log.error("国信删除影像失败,接口返回为1失败:"+resultMsg.getErrormsg());
                // As in startWorkFlow, a remote failure comes back as the error text instead of
                // "1".
                return resultMsg.getErrormsg();
            }
        }
        catch (Exception e)
        {
            log.error("国信删除影像失败:"+e.getMessage(),e);
            throw new KDBizException(String.format(ResManager.loadKDString("国信删除影像失败：%1$s", "NoticeImageSysHelper_GXHC_3", "bos-image-formplugin"), e.getMessage()));
        }
    }

    @Override
    public String submit2ImageSys() throws Exception
    {
        return null;
    }


    @SuppressWarnings("restriction")
    private  String invoke(String param) throws Exception
    {
        // The CDATA section makes the request XML travel as character data inside the param
        // element, so its tags are not parsed as part of the envelope.
        String cDATAxml = "<![CDATA["+ param +"]]>";
        // Builds a SOAP 1.1 envelope that calls ImageInterfaceService with that single encoded
        // string parameter.
        String SOAPREQUEST = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:imag=\"http://imageCenter.web.com\">\n"
                + "   <soapenv:Header/>\n"
                + "   <soapenv:Body>\n"
                + "      <imag:ImageInterfaceService soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n"
                + "         <param xsi:type=\"soapenc:string\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">"+ cDATAxml +"</param>\n"
                + "      </imag:ImageInterfaceService>\n"
                + "   </soapenv:Body>\n"
                + "</soapenv:Envelope>";
        String endPoint = buildTargetEndPoint();

        return sendHttpsRequestByPost(buildTargetEndPoint(),SOAPREQUEST);

    }

    /**
     * Builds the endpoint from configuration. A non-empty configured URL gets the service path
     * appended, so a URL "X" becomes "X/SiitFrameWs/services/AutoImageCenter.ws"; a trailing slash
     * on X would double the slash. Otherwise the address is assembled as plain http from the
     * configured IP and port.
     */
    private String buildTargetEndPoint()
    {
        ImageConfig conf = ImageConfig.getConfig();
        String url = conf.getUrl();
        if( url != null && !"".equals(url) )
        {
            url = url + "/SiitFrameWs/services/AutoImageCenter.ws";
        }
        else
        {
            url = "http://" + conf.getIP() + ":" + conf.getPort() + "/SiitFrameWs/services/AutoImageCenter.ws";
        }
        return url;
    }

    
    /**
     * Posts the given body to the URL and returns the response body decoded as UTF-8. The scheme
     * comes entirely from the URL. The result is null when the response carries no entity.
     */
    public final String sendHttpsRequestByPost(String url,String json) throws Exception {
        String responseContent = null;
        CloseableHttpResponse response = null;
        CloseableHttpClient httpClient = null;
        try
        {
            // The client is created with the 5 s connect and 30 s read timeouts declared above.
            httpClient = InvoiceUtil.createHttpClient(CONNECTIONTIMEOUT, READTIMEOUT);
          
            // 创建Post请求
            HttpPost httpPost = new HttpPost(url);
            // The body is sent as application/soap+xml, and the parameter name notwithstanding,
            // invoke passes a SOAP envelope here.
            StringEntity se = new StringEntity(json, ContentType.APPLICATION_SOAP_XML);
            // An empty SOAPAction header is added, so the service must dispatch on the body's
            // operation element.
            httpPost.addHeader("SOAPAction", ""); //add request header
            httpPost.setEntity(se);
            // 执行http请求
            response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // 判断返回内容是否为空
            if (entity != null)
            {
                // 转换为字符串
                responseContent = EntityUtils.toString(entity, "UTF-8");
            }
        }
        catch (Exception e)
        {
            log.error("发送HTTP POST出错：" + e.getMessage(), e);
            // The original exception is rethrown after logging, so the calling operation logs it
            // again and wraps it in its own KDBizException.
            throw e;
        }
        finally {
            // The response is closed even when execution or reading fails; a failure while closing
            // is only logged, so it cannot replace the result or the exception already thrown.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    log.error("关闭连接报错" + e.getMessage(), e);
                }
            }
        }
        return responseContent;
    }
    
    
    

}
