/*
 * Turns an invoice image into saved invoice records. recognitionAndSaveInvoice marks the matching
 * task_imagequeue rows as recognizing, then posts the image link to a recognition endpoint, whose
 * address is read once from task_paramcontrol and cached in url. It then has parseJson build
 * task_invoice objects with line entries from the JSON reply, saves them, marks the queue rows
 * recognized and finally deletes them. An empty reply marks the rows overtime and stops there.
 * isRecognizaInvoice reads an on/off switch from the same parameter table.
 */
package kd.bos.invoice.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class InvoiceService {
    /**
     * Field keys on task_invoice objects; ENTRY names the line collection, whose rows use the keys
     * from PRODUCT_NAME onward.
     */
    private static final String BILLID="billid";
    private static final String INVOICEDATE="invoicedate";
    private static final String IMAGENUMBER="imagenumber";
    private static final String IMAGE_PAGE="imagepage";
    private static final String INVOICE_CODE="invoicecode";
    private static final String INVOICE_NUMBER="invoicenumber";
    private static final String INVOICE_TYPE="invoicetype";
    private static final String COMPANY_SALE="companysale";
    private static final String TAX_NUMBER_SALE="taxnumbersale";
    private static final String CONTACT_SALE="contactsale";
    private static final String BANK_INFORMATIONSALE="bankinformationsale";
    private static final String COMPANY_BUY="companybuy";
    private static final String TAXNUMBER_BUY="taxnumberbuy";
    private static final String CONTACTBUY="contactbuy";
    private static final String BANK_INFORMATIONBUY="bankinformationbuy";
    private static final String AMOUNT="amount";
    private static final String TAX="tax";
    private static final String AMOUNTTAX="amounttax";
    private static final String TRANSFEROUT="transferout";
    private static final String DEDUCTIBLE="deductible";
    private static final String AUTHENTICATE_DATE="authenticatedate";
    private static final String DUEDATE="duedate";
    private static final String AUTHENTICATE_STATUS="authenticatestatus";
    private static final String AUTHENTICATE_WAY="authenticateway";
    private static final String AUTHENTICATORID="authenticatorid";
    private static final String AUTHWORD="password";
    private static final String ISCREDITNOTE="iscreditnote";
    private static final String HASSTAMP="hasstamp";
    private static final String IS_TRUE="istrue";
    private static final String ENTRY="entryentity";
    private static final String PRODUCT_NAME="productname";
    private static final String TAX_EXCLUDED="taxexcluded";
    private static final String TAX_PRICE="taxprice";
    private static final String QUANTITY="quantity";
    private static final String MONEY="money";
    private static final String TAXAMT="taxamt";
    private static final String TAX_TOTAL="taxtotal";
    private static final String TAX_RATE="taxrate";
    private static final String SPECS="specs";
    private static final String MEASUREUNITID="measureunitid";
    private static final String MATERIALID="materialid";
    /**
     * Parses the kprq value, which must be year-month-day with dashes; one instance is shared by
     * every call on this object.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Lazily filled by getImageResult: null means not read yet, and an empty string means no
     * parameter row exists. Once set, later changes to the parameter are not seen by this
     * instance.
     */
    private String url=null;
    private static final Log logger = LogFactory.getLog(InvoiceService.class);
    /**
     * Shared by all instances; used to create task_invoice objects and to query task_paramcontrol.
     */
    private static ORM orm=ORM.create();

    /**
     * The order matters: status recognizing, then HTTP call, parse, save, status recognized,
     * delete. A KDBizException from parseJson on a nonzero errcode leaves the rows at recognizing,
     * because the later steps are not reached.
     */
    public  void recognitionAndSaveInvoice(String imageUrl,String billId,String imageNumber) throws IOException, ParseException, Exception {
        changeRecStatus(billId, imageNumber, "recognizing");
        logger.info("调用研究院识别接口,单据ID："+billId+" 影像编码："+imageNumber+" 影像链接："+ imageUrl );
        String result = getImageResult(imageUrl);
        logger.info("调用研究院识别接口完毕,单据ID："+billId+" 影像编码："+imageNumber+" 影像链接："+ imageUrl );
        // An empty reply comes both from a missing URL and from an empty HTTP response; either way
        // nothing is saved and the queue rows stay, marked overtime.
        if(result.equals("")){
            logger.info("连接发票识别接口超时,单据ID："+billId+" 影像编码："+imageNumber+" 影像链接："+ imageUrl);
            changeRecStatus(billId, imageNumber, "overtime");
            return;
        }
        List<DynamicObject>  invoiceList= new ArrayList<DynamicObject>();
        parseJson(billId, imageNumber, result,invoiceList);
        logger.info("转换json完毕,单据ID："+billId+" 影像编码："+imageNumber+" 影像链接："+ imageUrl );

        // The list is empty when every result was skipped or failed to parse; the status still
        // moves to recognized below.
        if (invoiceList.size() > 0) {
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[0]));
        }


        changeRecStatus(billId, imageNumber, "recognized");
        // Must follow the status change, since deleteRegData only removes rows whose state is
        // already recognized; in the reverse order it would delete nothing.
        deleteRegData(billId,imageNumber);
    }

    /**
     * Removes queue rows matching this bill and image, but only those in the recognized state.
     */
    private  void deleteRegData(String billId,String imageNumber) {
        QFilter fbillId = new QFilter("billid", "=", billId);
        QFilter fimageNumber = new QFilter("imagenumber", "=", imageNumber);
        QFilter freced = new QFilter("state", "=", "recognized");
        QFilter[] filter = {fbillId, fimageNumber, freced};
        DeleteServiceHelper.delete("task_imagequeue", filter);
    }

    /**
     * Loads just id and state for every matching queue row, sets the same state on each and saves
     * them in one call; with no matches nothing is written.
     */
    private  void changeRecStatus(String billId, String imageNumber, String status) {
        QFilter fbillId = new QFilter("billid", "=", billId);
        QFilter fimageNumber = new QFilter("imagenumber", "=", imageNumber);
        QFilter[] filters = {fbillId, fimageNumber};
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("task_imagequeue", "id,state", filters);
        if (dynObjs != null && dynObjs.length > 0) {
            for (DynamicObject dynObj : dynObjs) {
                dynObj.set("state", status);
            }
            SaveServiceHelper.save(dynObjs);
        }
    }

    /**
     * Appends to the caller's list instead of returning one. A nonzero errcode throws
     * KDBizException, and resultNum of zero leaves the list untouched.
     */
    public void parseJson( String billId,String imageNumber,String result,List<DynamicObject>  invoiceList) throws ParseException {
        logger.info("研究院返回json-result :"+result);
        JSONObject json = JSONObject.parseObject(result);
        // getInteger yields an Integer, so a reply without errcode (or, below, without resultNum)
        // fails with a NullPointerException when it is unboxed to int.
        int errorCode = json.getInteger("errcode");
        if(errorCode==0){
            JSONObject data = json.getJSONObject("data");
            int invoiceNum=data.getInteger("resultNum");
            if(invoiceNum>0) {
                JSONArray resultArray = data.getJSONArray("resultList");
                JSONObject obj=null;
                DynamicObject invoiceObj= null;
                int size=resultArray.size();
                for(  int i=0;i<size;i++){
                    obj=resultArray.getJSONObject(i);
                    // The object is created before the number check and is simply dropped if the
                    // row is skipped.
                    invoiceObj=orm.newDynamicObject("task_invoice");
                    String fphm=obj.getString("fphm");
                    String fprq=obj.getString("kprq");
                    // Results without an invoice number are never saved.
                    if(fphm==null||fphm.trim().equals("")){
                        logger.info("the invoice infomation is incomplete,next！");
                        continue;
                    }
                    // Any failure inside, such as a bad date or a missing otherInfo, sale or
                    // purchaser object, logs the error and skips this result only.
                    try {
                        invoiceObj.set(BILLID, billId);
                        invoiceObj.set(IMAGENUMBER, imageNumber);
                        invoiceObj.set(IMAGE_PAGE, obj.getInteger("pageOrder"));
                        if (fprq != null && !"".equals(fprq.trim())) {
                            invoiceObj.set(INVOICEDATE, dateFormat.parse(fprq));
                        }
                        invoiceObj.set(INVOICE_CODE, obj.getString("fpdm"));
                        invoiceObj.set(INVOICE_TYPE, obj.getString("invoiceType"));
                        invoiceObj.set(INVOICE_NUMBER, fphm);
                        invoiceObj.set(HASSTAMP, obj.getBooleanValue("hasSeal"));
                        // True only when verifyStatus is exactly 1; a missing value reads as 0 and
                        // gives false.
                        invoiceObj.set(IS_TRUE, obj.getIntValue("verifyStatus") == 1);
                        JSONObject otherInfo = obj.getJSONObject("otherInfo");
                        JSONObject sale=otherInfo.getJSONObject("sale");
                        invoiceObj.set(COMPANY_SALE, sale.getString("name"));
                        invoiceObj.set(TAX_NUMBER_SALE, sale.getString("taxpayerId"));
                        invoiceObj.set(CONTACT_SALE, sale.getString("address_PhoneNumber"));
                        invoiceObj.set(BANK_INFORMATIONSALE, sale.getString("bank_AccountNumber"));
                        JSONObject purchaser = otherInfo.getJSONObject("purchaser");
                        invoiceObj.set(COMPANY_BUY, purchaser.getString("name"));
                        invoiceObj.set(TAXNUMBER_BUY, purchaser.getString("taxpayerId"));
                        invoiceObj.set(CONTACTBUY, purchaser.getString("address_PhoneNumber"));
                        invoiceObj.set(BANK_INFORMATIONBUY, purchaser.getString("bank_AccountNumber"));
                        // All three totals come from the purchaser object, not from sale or the
                        // result itself.
                        invoiceObj.set(AMOUNT, purchaser.getString("sum_money"));
                        invoiceObj.set(TAX, purchaser.getString("sum_tax"));
                        invoiceObj.set(AMOUNTTAX, purchaser.getString("sum"));
                        JSONArray service = purchaser.getJSONArray("service");
                        DynamicObjectCollection col = invoiceObj.getDynamicObjectCollection(ENTRY);
                        DynamicObject entry = null;
                        // Without a service array the invoice is still saved, just with no line
                        // entries.
                        if (service != null) {
                            int k = service.size();
                            for (int j = 0; j < k; j++) {
                                JSONObject ser = service.getJSONObject(j);
                                entry = new DynamicObject(col.getDynamicObjectType());
                                entry.set(PRODUCT_NAME, ser.getString("service"));
                                entry.set(TAX_EXCLUDED, ser.getString("unitPrice"));
                                entry.set(QUANTITY, ser.getString("number"));
                                entry.set(MONEY, ser.getString("amount"));
                                entry.set(TAXAMT, ser.getString("tax"));
                                // Drops the last character, so "13%" is stored as "13"; an empty
                                // or missing rate leaves the field unset.
                                if (StringUtils.isNotEmpty(ser.getString("taxRate"))) {
                                    entry.set(TAX_RATE, ser.getString("taxRate").substring(0, ser.getString("taxRate").length() - 1));
                                }
                                entry.set(SPECS, ser.getString("specification_model"));
                                col.add(entry);
                            }
                        }

                    }catch (Exception e){
                        logger.info("解析发票JSON数据出错，"+e.getMessage());
                        logger.error("解析发票JSON数据出错，",e);
                        continue;
                    }
                    // Reached only when the try block finished without an exception.
                    invoiceList.add(invoiceObj);
                }
            }
        }else{
            logger.info("The image:"+imageNumber+" recognizate fail.ErrorCode is"+errorCode);
            throw new KDBizException("The image:"+imageNumber+" recognizate fail.ErrorCode is"+errorCode);
        }

    }

    /**
     * Returns the raw response text, or "" when no URL is configured. The body carries client
     * credentials, two of them from InvoiceUtil.getParam, plus the image link; the header map is
     * sent empty.
     */
    public String getImageResult(String imageUrl) throws IOException {
        if(url==null){
            url=getURL();
        }
        String result ="";
        if(!url.equals("")) {
            Map<String, String> header = new HashMap<>();
            Map<String, Object> body = new HashMap<>();
            body.put("client_id", "<client-id>");
            body.put("client_secret", InvoiceUtil.getParam("invoiceSecretClient"));
            body.put("accessKeyId", InvoiceUtil.getParam("accessKeyId"));
            body.put("uid", "<uid>");
            body.put("url", imageUrl);
            result = HttpClientUtils.post(url, header, body,5000 ,10000);
        }
        return result;
    }

    /**
     * Takes paramvalue from the first task_paramcontrol row named invoiceurl, or "" when there is
     * none.
     */
    private String getURL(){
        QFilter filter= new QFilter("paramname","=","invoiceurl");
        DynamicObjectCollection dy = orm.query("task_paramcontrol", filter.toArray());
        if(dy.size()>0){
            return dy.get(0).getString("paramvalue");
        }
        return "";
    }

    /**
     * With no parameter row recognition counts as on; otherwise it is on only when paramvalue is
     * exactly "1".
     */
    public boolean isRecognizaInvoice(){
        QFilter filter= new QFilter("paramname","=","isrecognization");
        DynamicObjectCollection dy = orm.query("task_paramcontrol", filter.toArray());
        if(dy.size()==0){
            return true;
        }
        return dy.get(0).getString("paramvalue").equals("1");

    }
}
