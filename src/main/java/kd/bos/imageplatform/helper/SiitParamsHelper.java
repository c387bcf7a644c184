/*
 * Builds request objects for an external image system: each public method turns one notice object
 * into a ParamsSiit that holds a Safety header and a Serverbody. The Safety header is rebuilt on
 * every call. It carries a timestamp and an MD5 ticket computed from that timestamp, two fixed
 * codes and the configured GXSYMBOL value. The Serverbody names the remote operation and wraps a
 * single Service node in a one-element list. The helper keeps no fields, so its calls share no
 * state and need no particular order.
 */
package kd.bos.imageplatform.helper;

import com.siit.image.wscommon.obj.base.Safety;
import com.siit.image.wscommon.obj.base.Serverbody;
import com.siit.image.wscommon.obj.base.Service;
import com.siit.image.wscommon.tools.Encryptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.image.util.ImageParamsUtils;
import kd.bos.imageplatform.pojo.NoticeImageSys2RescanInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysDestroyInfo;
import kd.bos.imageplatform.pojo.NoticeImageSysStartWorkFlow;
import kd.bos.imageplatform.pojo.NoticeImageSysViewInfo;
import kd.bos.imageplatform.pojo.ParamsSiit;
import kd.bos.imageplatform.pojo.Service_CreateImagePath;
import kd.bos.imageplatform.pojo.Service_RejectBill;
import kd.bos.imageplatform.pojo.Service_Rescan;
import kd.bos.imageplatform.pojo.Service_StartWorkFlow;

/**
 * 通用参数
 *
 */
public class SiitParamsHelper {
    /**
     * 构造调阅地址接口参数
     */
    public ParamsSiit buildCreateImagePathParams(NoticeImageSysViewInfo nisv) {
        // The view type from the notice is passed through unchanged as the evaluation flag, so the
        // caller must supply the "0" or "1" value noted in the builder below.
        String imageNumber = nisv.getBarCode();
        String userId = nisv.getViewPersonId();
        String isEdit = nisv.getType();
        ParamsSiit params = new ParamsSiit();
        params.setSafety(buildSafetySiit());
        // Safety and the service body share no data, so the order of these two setters has no
        // effect on the result.
        params.setServerbody(buildServerBody("createImagePath", buildCreateImagePathService(imageNumber,userId,isEdit)));
        return params;
    }

    /**
     * 构造调阅地址接口Service节点数据
     * @param barcode   条形码
     * @param userId    用户Id
     * @return  Service_CreateImagePath
     */
    private Service_CreateImagePath buildCreateImagePathService(String barcode,String userId,String isEdit) {
        Service_CreateImagePath createImagePath = new Service_CreateImagePath();
        //0：只读    1：编辑
        createImagePath.setEvaluation(isEdit);
        //先固定传1
        createImagePath.setServiceid("1");
        // Below, a blank or null user id falls back to a fixed placeholder account, so the
        // useraccount field is never null or blank.
        createImagePath.setBarcode(barcode);
        //0：移动 1：非移动
        createImagePath.setType("1");
        //用户账号
        createImagePath.setUseraccount(StringUtils.isNotBlank(userId)?userId:"zhangsan");
        return createImagePath;
    }


    /**
     * 构造提交影像单据流程接口参数
     * @param startWorkFlow
     * @return
     */
    public ParamsSiit buildStartWorkFlowParams(NoticeImageSysStartWorkFlow startWorkFlow) {
        ParamsSiit params = new ParamsSiit();
        params.setSafety(buildSafetySiit());
        // The servername "startWorkFlow" selects the remote operation, and the
        // Service_StartWorkFlow node carries the bill details.
        params.setServerbody(buildServerBody("startWorkFlow", buildStartWorkFlow(startWorkFlow)));
        return params;
    }

    /**
     * 构造提交影像单据流程接口参数，servicr节点信息
     * @param niss
     * @return
     */
    private Service_StartWorkFlow buildStartWorkFlow(NoticeImageSysStartWorkFlow niss) {
        Service_StartWorkFlow startWorkFlow = new Service_StartWorkFlow();
        startWorkFlow.setServiceid("1");
        startWorkFlow.setBarcode(niss.getBarCode());
        // The org id from the notice is sent as the branch code.
        startWorkFlow.setBranchcode(niss.getOrgId());
        startWorkFlow.setUsername(niss.getUsername());
        startWorkFlow.setUseraccount(niss.getUserId());
        // The bill date is the current date at call time in yyyy-MM-dd form, not a date taken from
        // the notice. A new formatter is made on each call because SimpleDateFormat holds mutable
        // state.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String time = df.format(new Date());
        startWorkFlow.setBilldate(time);
        startWorkFlow.setBillcode(niss.getBillNumber());
        startWorkFlow.setBilltype(niss.getBilltype());
        return startWorkFlow;
    }


    /**
     * 构造重扫参数
     * @param rescanInfo
     * @return
     */
    public ParamsSiit buildRescanParams(NoticeImageSys2RescanInfo rescanInfo) {
        ParamsSiit params = new ParamsSiit();
        params.setSafety(buildSafetySiit());
        // The remote operation name is "startRescanFlow", which differs from this method's name.
        params.setServerbody(buildServerBody("startRescanFlow", buildRescan(rescanInfo)));
        return params;
    }

    /**
     * 构造影像重扫参数service节点数据
     * @return
     */
    private Service_Rescan buildRescan(NoticeImageSys2RescanInfo rescanInfo) {
        Service_Rescan rescan = new Service_Rescan();
        rescan.setServiceid("1");
        rescan.setBarcode(rescanInfo.getBarCode());
        // Concatenating with an empty string turns the rescan person value into text, so a null
        // value becomes the string "null" rather than an empty field.
        rescan.setUseraccount(rescanInfo.getRescanPerson()+"");
        rescan.setRemark(rescanInfo.getRescanMessage());
        // The scan type is fixed at "0" for every rescan request.
        rescan.setScantype("0");
        return rescan;
    }



    /**
     * 构造影像系统打回单据params参数
     * @param destroyInfo
     * @return
     */
    public ParamsSiit buildRejectBillParams(NoticeImageSysDestroyInfo destroyInfo) {
        ParamsSiit params = new ParamsSiit();
        params.setSafety(buildSafetySiit());
        // Reject and delete take the same notice type, so the servername "rejectBill" is what
        // tells the two requests apart.
        params.setServerbody(buildServerBody("rejectBill", buildRejectBill(destroyInfo)));
        return params;
    }

    /**
     * 构造影像系统删除影像单据params参数
     * @param destroyInfo
     * @return
     */
    public ParamsSiit buildDeleteImageParams(NoticeImageSysDestroyInfo destroyInfo) {
        ParamsSiit params = new ParamsSiit();
        params.setSafety(buildSafetySiit());
        // Delete sends the servername "deleteBarcode" with a node from buildDeleteImage, which
        // reuses the reject node type.
        params.setServerbody(buildServerBody("deleteBarcode", buildDeleteImage(destroyInfo)));
        return params;
    }

    /**
     * 构造影像系统打回单据，service节点参数
     * @param destroyInfo
     * @return
     */
    private Service_RejectBill buildRejectBill(NoticeImageSysDestroyInfo destroyInfo) {
        /*
        * 单据打回
        * <img: rejectBill>
    &emsp;&emsp;<servername>rejectBill</servername>
    &emsp;&emsp;<servertype>1</servertype>
    &emsp;&emsp;<services>
        &emsp;&emsp;&emsp;&emsp;<service>
        &emsp;&emsp;&emsp;&emsp;&emsp;&emsp;<serviceid>1</serviceid>
        &emsp;&emsp;&emsp;&emsp;&emsp;&emsp;<barcode>X08AE06A100000003</barcode>
        &emsp;&emsp;&emsp;&emsp;&emsp;&emsp;<type>1</type>
        &emsp;&emsp;&emsp;&emsp;&emsp;&emsp;<useraccount></useraccount>
        &emsp;&emsp;&emsp;&emsp;&emsp;&emsp;<username>张三</username>
        &emsp;&emsp;&emsp;&emsp;&emsp;&emsp;<remark>操作备注</remark>
        &emsp;&emsp;&emsp;&emsp;&emsp;&emsp;<billtype>1</billtype>
        &emsp;&emsp;&emsp;&emsp;&emsp;&emsp;<optype>2</optype>
        &emsp;&emsp;&emsp;&emsp;</service>
    &emsp;&emsp;&emsp;&emsp;[备注：重复1-N次]
    &emsp;&emsp;</services>
</img>
        * */
        Service_RejectBill rejectBill = new Service_RejectBill();
        // The service id is fixed at "1", as in every other builder in this class. The account set
        // below comes from the configuration key GXUACCOUNT, not from the notice, while the user
        // name and remark do come from the notice.
        rejectBill.setServiceid("1");
        //条形码
        rejectBill.setBarcode(destroyInfo.getImageNo());
        //type 操作类型  0：移动 1：非移动
        rejectBill.setType("1");
        //useraccount 用户账号
        rejectBill.setUseraccount(ImageParamsUtils.getValue("GXUACCOUNT"));
        //用户名
        rejectBill.setUsername(destroyInfo.getUsername());
        //操作备注
        rejectBill.setRemark(destroyInfo.getMessage());
        //单据类型 1：影像 2：ATC不一致 3：AIS录入错误 4：自定义
        rejectBill.setBilltype("1");
        //操作类型 1：修改变更 2：删除
        rejectBill.setOptype("2");
        return rejectBill;
    }

    /**
     * 构造影像系统删除影像，service节点参数
     * @param destroyInfo
     * @return
     */
    private Service_RejectBill buildDeleteImage(NoticeImageSysDestroyInfo destroyInfo) {
        // This node has the same type and common fields as the reject node, but billtype and
        // optype are left unset, so the outgoing request differs mainly by servername.
        Service_RejectBill deleteBill = new Service_RejectBill();
        deleteBill.setServiceid("1");
        //条形码
        deleteBill.setBarcode(destroyInfo.getImageNo());
        //type 操作类型  0：移动 1：非移动
        deleteBill.setType("1");
        //useraccount 用户账号
        deleteBill.setUseraccount(ImageParamsUtils.getValue("GXUACCOUNT"));
        //用户名
        deleteBill.setUsername(destroyInfo.getUsername());
        //操作备注
        deleteBill.setRemark(destroyInfo.getMessage());
        return deleteBill;
    }



    /**
     * 构造影像系统请求safety参数
     * @return
     */
    private Safety buildSafetySiit() {
        // The client code and service code set here also appear, joined as one literal, inside the
        // ticket input below. Changing either setter without updating that literal makes the
        // ticket input disagree with the codes sent.
        Safety safety = new Safety();
        safety.setClientcode("JDCQY");
        safety.setServicecode("ImageCenter");
        // The pattern gives a 14-digit timestamp to the second, so 14:05:09 ends in "140509". The
        // same string feeds both the ticket and the time field, so the two always match.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = df.format(new Date());
        String symbol = ImageParamsUtils.getValue("GXSYMBOL");
        // The ticket input is the timestamp, then the fixed literal, then the GXSYMBOL value, in
        // that order. The MD5 string of that concatenation is sent as the ticket.
        safety.setTicket(Encryptions.getMD5str(time + "ImageCenterJDCQY" + symbol));
        safety.setTime(time);
        return safety;
    }

    /**
     * 构造servicebody节点数据
     * @param methodName
     * @param service
     * @return
     */
    private Serverbody buildServerBody(String methodName,Service service) {
        Serverbody serverbody = new Serverbody();
        serverbody.setServername(methodName);
        // The servertype is "1" for every operation this helper builds.
        serverbody.setServertype("1");
        serverbody.setServices(buildServices(service));
        return serverbody;
    }

    /**
     * 构造Services节点数据
     * @param service
     * @return
     */
    private List<Service> buildServices(Service service) {
        // Each call returns a new mutable list that holds only the given node, so every request
        // built here carries exactly one service.
        List<Service> services = new ArrayList<>();
        services.add(service);
        return services;
    }

}
