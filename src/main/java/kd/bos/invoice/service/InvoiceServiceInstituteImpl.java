/*
 * Recognizes invoice images through the same flow as InvoiceService, but as an
 * InvoiceServiceInterface implementation that hands queue status changes, queue deletion and the
 * HTTP call to InvoiceUtil. parseJson here returns a map of built task_invoice objects keyed by
 * result index instead of filling a caller's list, and it creates its own date format on each
 * call. It also sets voucherid to 0 on each invoice. recognitionAndSaveInvoice moves the queue
 * rows from recognizing to overtime or recognized and deletes them after saving.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Package: kd.bos.invoice.service
 * @Description: 增值税发票识别，研究院实现类
 */
public class InvoiceServiceInstituteImpl implements InvoiceServiceInterface {
    
    /**
     * Field keys on task_invoice and its entryentity lines; VOUCHERID is the only key set here
     * that InvoiceService does not set.
     */
    private static final String BILLID = "billid";
    private static final String INVOICE_DATE = "invoicedate";
    private static final String IMAGE_NUMBER = "imagenumber";
    private static final String IMAGE_PAGE = "imagepage";
    private static final String INVOICE_CODE = "invoicecode";
    private static final String INVOICE_NUMBER = "invoicenumber";
    private static final String INVOICE_TYPE = "invoicetype";
    private static final String COMPANY_SALE = "companysale";
    private static final String TAX_NUMBER_SALE = "taxnumbersale";
    private static final String CONTACTSALE = "contactsale";
    private static final String BANK_INFORMATIONSALE = "bankinformationsale";
    private static final String COMPANY_BUY = "companybuy";
    private static final String TAX_NUMBER_BUY = "taxnumberbuy";
    private static final String CONTACT_BUY = "contactbuy";
    private static final String BANK_INFORMATION_BUY = "bankinformationbuy";
    private static final String AMOUNT = "amount";
    private static final String TAX = "tax";
    private static final String AMOUNT_TAX = "amounttax";
    private static final String TRANSFEROUT = "transferout";
    private static final String DEDUCTIBLE = "deductible";
    private static final String AUTHENTICATE_DATE = "authenticatedate";
    private static final String DUE_DATE = "duedate";
    private static final String AUTHENTICATE_STATUS = "authenticatestatus";
    private static final String AUTHENTICATE_WAY = "authenticateway";
    private static final String AUTHENTICATORID = "authenticatorid";
    private static final String AUTHWORD = "password";
    private static final String IS_CREDITNOTE = "iscreditnote";
    private static final String HAS_STAMP = "hasstamp";
    private static final String IS_TRUE = "istrue";
    private static final String ENTRY = "entryentity";
    private static final String PRODUCT_NAME = "productname";
    private static final String TAX_EXCLUDED = "taxexcluded";
    private static final String TAX_PRICE = "taxprice";
    private static final String QUANTITY = "quantity";
    private static final String MONEY = "money";
    private static final String TAXAMT = "taxamt";
    private static final String TAX_TOTAL = "taxtotal";
    private static final String TAX_RATE = "taxrate";
    private static final String SPECS = "specs";
    private static final String MEASUREUNITID = "measureunitid";
    private static final String MATERIALID = "materialid";
    private static final String VOUCHERID = "voucherid";
    private static final Log logger = LogFactory.getLog(InvoiceServiceInstituteImpl.class);
    /**
     * Shared by all instances; creates the empty task_invoice objects that parseJson fills.
     */
    private static ORM orm=ORM.create();

    /**
     * Steps run in a fixed order: recognizing, call, parse, save, recognized, then queue deletion
     * last, after the status change. A KDBizException from parseJson stops the flow with the rows
     * still at recognizing.
     */
    @Override
    public void recognitionAndSaveInvoice(String imageUrl, String billId, String imageNumber) throws IOException, ParseException, Exception {
        
        // getImageResult is called on this instance, while the status and deletion calls go
        // through the class name.
        InvoiceUtil invoiceUtil = new InvoiceUtil();
        // 修改影像识别状态为“识别中”
        InvoiceUtil.changeRecStatus(billId, imageNumber, "recognizing");
        logger.info("调用研究院识别接口,单据ID："+billId+" 影像编码："+imageNumber+" 影像链接："+ imageUrl );
        // 调用接口获取识别结果（研究院）
        String result = invoiceUtil.getImageResult(imageUrl);
        // The full raw reply is logged at error level, whatever it contains.
        logger.error("影像识别结果:" + result);
        logger.info("调用研究院识别接口完毕,单据ID："+billId+" 影像编码："+imageNumber+" 影像链接："+ imageUrl );
        // 无识别结果
        if(result.equals("")){
            // An empty reply is treated as a timeout: status overtime, nothing parsed or saved,
            // queue rows kept.
            logger.info("连接发票识别接口超时,单据ID："+billId+" 影像编码："+imageNumber+" 影像链接："+ imageUrl);
            InvoiceUtil.changeRecStatus(billId, imageNumber, "overtime");
            return;
        }
        // HashMap values come back in no defined order, so invoices are not saved in result order.
        List<DynamicObject> invoiceList= new ArrayList<DynamicObject>();
        // 解析JSON，生成发票字段
        invoiceList.addAll(parseJson(billId, imageNumber, result,null).values());
        logger.info("转换json完毕,单据ID："+billId+" 影像编码："+imageNumber+" 影像链接："+ imageUrl );
        // 保存识别出来的发票
        if (invoiceList.size() > 0) {
            // Skipped when every result was blank or failed; the status still changes to
            // recognized afterwards.
            SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[0]));
        }
        // 修改影像识别状态为“识别完毕”
        InvoiceUtil.changeRecStatus(billId, imageNumber, "recognized");
        // 删除队列中的数据
        InvoiceUtil.deleteRegData(billId,imageNumber);
    }

    /**
     * 解析发票实体
     */
    public Map parseJson( String billId,String imageNumber,String result,Integer page) throws ParseException {
        // A fresh formatter per call means no formatter state is shared between calls or threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        logger.error("研究院返回的JSON结果 :" + result);
        JSONObject json = JSONObject.parseObject(result);
        Map<String, DynamicObject> map = new HashMap<String, DynamicObject>();
        // Unboxing a missing errcode or resultNum throws a NullPointerException before any
        // parsing.
        int errorCode = json.getInteger("errcode");
        if(errorCode==0){
            JSONObject data = json.getJSONObject("data");
            int invoiceNum=data.getInteger("resultNum");
            if(invoiceNum>0) {
                JSONArray resultArray = data.getJSONArray("resultList");
                JSONObject obj=null;
                DynamicObject invoiceObj= null;
                int size=resultArray.size();
                // Each result either becomes one map entry or is skipped; the object is created
                // before the number check.
                for(  int i=0;i<size;i++){
                    obj=resultArray.getJSONObject(i);
                    invoiceObj=orm.newDynamicObject("task_invoice");
                    String fphm=obj.getString("fphm");
                    String fprq=obj.getString("kprq");
                    // A blank or missing invoice number skips the result and leaves its index
                    // absent from the map.
                    if(fphm==null||fphm.trim().equals("")){
                        logger.info("the invoice infomation is incomplete,next！");
                        continue;
                    }
                    // Missing otherInfo, sale or purchaser objects or an unparseable date end up
                    // in the catch below.
                    try {
                        invoiceObj.set(BILLID, billId);
                        invoiceObj.set(IMAGE_NUMBER, imageNumber);
                        invoiceObj.set(IMAGE_PAGE, obj.getInteger("pageOrder"));
                        if (fprq != null && !"".equals(fprq.trim())) {
                            invoiceObj.set(INVOICE_DATE, dateFormat.parse(fprq));
                        }
                        invoiceObj.set(INVOICE_CODE, obj.getString("fpdm"));
                        invoiceObj.set(INVOICE_TYPE, obj.getString("invoiceType"));
                        invoiceObj.set(INVOICE_NUMBER, fphm);
                        invoiceObj.set(HAS_STAMP, obj.getBooleanValue("hasSeal"));
                        // True only for verifyStatus 1; absent values read as 0.
                        invoiceObj.set(IS_TRUE, obj.getIntValue("verifyStatus") == 1);
                        JSONObject otherInfo = obj.getJSONObject("otherInfo");
                        JSONObject sale=otherInfo.getJSONObject("sale");
                        invoiceObj.set(COMPANY_SALE, sale.getString("name"));
                        invoiceObj.set(TAX_NUMBER_SALE, sale.getString("taxpayerId"));
                        invoiceObj.set(CONTACTSALE, sale.getString("address_PhoneNumber"));
                        invoiceObj.set(BANK_INFORMATIONSALE, sale.getString("bank_AccountNumber"));
                        JSONObject purchaser = otherInfo.getJSONObject("purchaser");
                        invoiceObj.set(COMPANY_BUY, purchaser.getString("name"));
                        invoiceObj.set(TAX_NUMBER_BUY, purchaser.getString("taxpayerId"));
                        invoiceObj.set(CONTACT_BUY, purchaser.getString("address_PhoneNumber"));
                        invoiceObj.set(BANK_INFORMATION_BUY, purchaser.getString("bank_AccountNumber"));
                        invoiceObj.set(AMOUNT, purchaser.getString("sum_money"));
                        invoiceObj.set(TAX, purchaser.getString("sum_tax"));
                        invoiceObj.set(AMOUNT_TAX, purchaser.getString("sum"));
                        // Every parsed invoice starts with voucherid 0.
                        invoiceObj.set(VOUCHERID, 0);
                        JSONArray service = purchaser.getJSONArray("service");
                        DynamicObjectCollection col = invoiceObj.getDynamicObjectCollection(ENTRY);
                        DynamicObject entry = null;
                        // Without a service array the invoice keeps an empty line collection.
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
                                // Strips the last character, so "9%" becomes "9"; empty rates
                                // leave the field unset.
                                if (StringUtils.isNotEmpty(ser.getString("taxRate"))) {
                                    entry.set(TAX_RATE, ser.getString("taxRate").substring(0, ser.getString("taxRate").length() - 1));
                                }
                                entry.set(SPECS, ser.getString("specification_model"));
                                col.add(entry);
                            }
                        }
                        // Keyed by the result's position as text, so the third result is "2" and
                        // skipped positions leave gaps. This put is the last step in the try, so a
                        // failed result never reaches the map.
                        map.put(String.valueOf(i), invoiceObj);

                    }catch (Exception e){
                        // No continue is needed because the map entry is only added when the try
                        // succeeds.
                        logger.info("解析发票JSON数据出错，"+e.getMessage());
                        logger.error("解析发票JSON数据出错，",e);
                    }
                }
            }
        }else{
            logger.info("The image:"+imageNumber+" recognizate fail.ErrorCode is"+errorCode);
            // A nonzero errcode aborts the whole image rather than skipping single results.
            throw new KDBizException("The image:"+imageNumber+" recognizate fail.ErrorCode is"+errorCode);
        }
        // May be empty when resultNum is 0 or every result was skipped.
        return map;
    }
}
