/*
 * Runs invoice recognition for one image record. It marks the record as recognizing, gets an
 * access token and downloads the image files. Each file from index 1 onward goes to the
 * recognition endpoint with up to two attempts, and each non-empty JSON reply goes to parseJson.
 * parseJson builds a bos_invoice object for each recognized invoice and, for raw types 1, 3, 4 and
 * 5, also a task_invoice object; failures are written through InvoiceUtil.saveInvoiceMaintain.
 * After every file is processed, the collected objects are saved in one batch per entity and the
 * record gets a final status of success, error, noinvoice or retry.
 */
package kd.bos.invoice.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.invoice.common.InvoiceTypeEnum;
import kd.bos.invoice.util.DownLoadImageUtil;
import kd.bos.invoice.util.InvoiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

/**
 * 票证云识别接口
 * 下载影像并调用票证云识别接口，解析返回的JSON，完成对entrykeyvalue和entryentity的拼装，
 * 增值税发票另外生成task_invoice数据，最后保存识别结果
 */
public class InvoiceServicePiaoZoneImpl implements InvoiceServiceInterface {

	/**
	 * Property names of the bos_invoice and task_invoice entities and their rows; ENTRY is the
	 * item-row collection on both entities.
	 */
	private static final String BILLID = "billid";
	private static final String INVOICE_DATE = "invoicedate";
	private static final String IMAGE_NUMBER = "imagenumber";
	private static final String IMAGE_PAGE = "imagepage";
	private static final String CREATETIME = "createtime";
	private static final String CHECK_CODE = "checkcode";
	private static final String INVOICE_CODE = "invoicecode";
	private static final String INVOICE_NUMBER = "invoicenumber";
	private static final String INVOICE_TYPE = "invoicetype";
	private static final String COMPANY_SALE = "companysale";
	private static final String TAX_NUMBER_SALE = "taxnumbersale";
	private static final String CONTACT_SALE = "contactsale";
	private static final String BANK_INFORMATION_SALE = "bankinformationsale";
	private static final String COMPANY_BUY = "companybuy";
	private static final String TAX_NUMBER_BUY = "taxnumberbuy";
	private static final String CONTACT_BUY = "contactbuy";
	private static final String BANK_INFORMATION_BUY = "bankinformationbuy";
	private static final String AMOUNT = "amount";
	private static final String TAX = "tax";
	private static final String AMOUNT_TAX = "amounttax";
	private static final String IS_TRUE = "istrue";
	private static final String ENTRY = "entryentity";
	private static final String PRODUCT_NAME = "productname";
	private static final String TAX_EXCLUDED = "taxexcluded";
	private static final String QUANTITY = "quantity";
	private static final String MONEY = "money";
	private static final String TAXAMT = "taxamt";
	private static final String TAX_RATE = "taxrate";
	private static final String SPECS = "specs";
	private static final String VOUCHERID = "voucherid";
	private static final String REMARK = "remark";

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateFormat0 = new SimpleDateFormat("yyyyMMdd");
	// 返回接口结果
	public static final String RESULT = "result";
	// 所有识别出的发票列表
	public static final String INVOICE_LIST = "invoice_list";
	// 增值税发票列表
	public static final String AVT_INVOICE_LIST = "avt_invoice_list";
	// 票据流水号
	public static final String SERIAL_LIST = "serial_list";
	// 票证云返回的发票号码
	public static final String INVOICE_NO = "invoiceNo";
	// 票证云返回的行项目数据
	public static final String ITEMS = "items";
	/**
	 * Shared ORM that creates the empty bos_invoice and task_invoice objects; their entry
	 * collections are then filled row by row.
	 */
	private static ORM orm = ORM.create();
	private static final Log logger = LogFactory.getLog(InvoiceServicePiaoZoneImpl.class);
	// 发票云标识
	private static final String INVOICECLOUD = "1";
	/**
	 * Only this errcode makes parseJson read the data array; any other value is recorded once for
	 * the whole page.
	 */
	private static final String ERRORDESCNO_SUCCESS = "0000";
	/**
	 * Written for a page when both recognition attempts return an empty result.
	 */
	private static final String ERRORDESCNO_OVERTIME = "1002";
	// 票证云识别路径
	private static final String RECOG_URL = "/m3/bill/invoice/img/analyze/multiple/check?access_token=";
	// 票证云不同类型发票构建的关键字索引
	private static final HashMap<String, String[]> BUILD_INDEXFIELD_INVOICETYPE = new HashMap<String, String[]>() {
		{
			// Raw invoiceType 9 builds its index from these three reply keys, in this order.
			put("9", new String[] { "printingSequenceNo", "trainNum", "invoiceDate" });
			// Raw invoiceType 10 uses these keys; every other type gets no indexfield.
			put("10", new String[] { "electronicTicketNum", "customerIdentityNum", "printNum" });
		}
	};

	/**
	 * Results from all pages are collected before anything is saved, so one page failing does not
	 * stop the others. The status is set to recognizing first and then to one final status on each
	 * exit path; pages that time out also record overtime with their own page number.
	 */
	@Override
	public void recognitionAndSaveInvoice(String imageUrl, String billId, String imageNumber) throws IOException {
		// Set before the token and download steps, so the record shows recognizing while they run;
		// every exit below replaces it.
		InvoiceUtil.changeRecStatus(billId, imageNumber, "recognizing");
		logger.info("调用发票云识别接口,单据ID：" + billId + " 影像编码：" + imageNumber
				+ " 影像链接：" + imageUrl);
		Map<String, String> result = new HashMap<>();
		// The same base URL builds the recognition endpoint, is used to request the token and is
		// passed to each check call.
		String baseUrl = InvoiceUtil.getUrl();
		String checkUrl = baseUrl + RECOG_URL;
		String token = InvoiceUtil.getToken(baseUrl, imageNumber);
		// The token helper may return the literal text null as well as a real null; either one
		// ends the run with status retry before any download.
		if (token == null || "null".equals(token)) {
			InvoiceUtil.sendErrorMessage(ResManager.loadKDString("token为空", "InvoiceServicePiaoZoneImpl_0", "bos-image-formplugin"),
					imageNumber, "invoice", "kd.bos.invoice.service.InvoiceServicePiaoZoneImpl.recognitionAndSaveInvoice");
			InvoiceUtil.changeRecStatus(billId, imageNumber, "retry");
			return;
		}
		logger.info("checkUrl :" + checkUrl);
		// 发票集合
		List<DynamicObject> invoiceList = new ArrayList<>();
		// 增值税发票集合
		List<DynamicObject> avtInvoiceList = new ArrayList<>();
		// 发票流水号集合
		List<String> serialList = new ArrayList<>(10);
		// 下载影像链接。返回地址集合
		List<String> filePath = DownLoadImageUtil.downLoadImage(imageUrl);
		// Index 0 is never recognized and is only deleted after the loop. For example, three paths
		// send entries 1 and 2, which are recorded as pages 1 and 2.
		for (int i = 1; i < filePath.size(); i++) {
			logger.info("第" + i + "张影像地址：" + filePath.get(i));
			// Only the file-name part of the path is used, so the file is looked up in the working
			// directory. A missing file is logged and its page is skipped without a maintenance
			// record.
			File file = new File(FilenameUtils.getName(filePath.get(i)));
			if (!file.exists()) {
				logger.info("第" + i + "张影像识别失败");
				continue;
			}
			// Reset for each page, so an earlier page's reply can't be reused when this page
			// throws before its first reply.
			result = new HashMap<>();
			try {
				logger.info(filePath.get(i) + "影像开始识别");
				// At most two calls: the second runs only when the first reply has an empty
				// result, and the image string is rebuilt for each call.
				for (int j = 0; j < 2; j++) {
					result = InvoiceUtil.piaozoneCheck(checkUrl, token, baseUrl, imageNumber,
							InvoiceUtil.GetImageStr(filePath.get(i)));
					if (!StringUtils.isEmpty(result.get(RESULT))) {
						break;
					}
				}
				logger.info("图片名称:" + i + "调用发票云识别接口识别结果完毕result:" + result.get(RESULT));
			} catch (Exception e) {
				logger.error("识别失败" + e.getMessage(), e);
			}
			// Deleted right after recognition and before the result is checked, so the local copy
			// is removed even when the page fails.
			if (!file.delete()) {
				logger.error(filePath.get(i) + "删除文件失败");
			}
			// After two empty attempts, this page's status is set to overtime and a maintenance
			// record is written with the overtime code and no invoice number or code.
			if (StringUtils.isEmpty(result.get(RESULT))) {
				InvoiceUtil.changeRecStatus(billId, imageNumber, "overtime", i);
				InvoiceUtil.saveInvoiceMaintain(INVOICECLOUD, billId, null, null, imageNumber, ERRORDESCNO_OVERTIME, i);
			} else {
				// 解析json结果，返回发票、增值税发票和流水号集合
				Map map = parseJson(billId, imageNumber, result.get(RESULT), i);
				if (map.get(AVT_INVOICE_LIST) != null && ((List) map.get(AVT_INVOICE_LIST)).size() > 0) {
					avtInvoiceList.addAll((List) map.get(AVT_INVOICE_LIST));
				}
				if (map.get(INVOICE_LIST) != null && ((List) map.get(INVOICE_LIST)).size() > 0) {
					invoiceList.addAll((List) map.get(INVOICE_LIST));
				}
				if (map.get(SERIAL_LIST) != null && ((List) map.get(SERIAL_LIST)).size() > 0) {
					serialList.addAll((List) map.get(SERIAL_LIST));
				}
			}
		}
		// 删除第0个文件
		if (filePath.size() >= 1) {
			File file = new File(FilenameUtils.getName(filePath.get(0)));
			if (!file.delete()) {
				logger.error(filePath.get(0) + "删除文件失败");
			}
		}
		logger.info("调用发票云识别接口完毕,单据ID：" + billId + " 影像编码：" + imageNumber);
		// Exactly one path means there was nothing after entry 0 to recognize. An empty path list
		// passes this check and ends in error because no invoices were collected.
		if (filePath.size() == 1) {
			InvoiceUtil.changeRecStatus(billId, imageNumber, "noinvoice");
			return;
		}
		// task_invoice objects are saved first, as one batch; the final status depends only on
		// whether any bos_invoice object was collected.
		if (avtInvoiceList.size() > 0) {
			SaveServiceHelper.save(avtInvoiceList.toArray(new DynamicObject[0]));
		}
		if (invoiceList.size() > 0) {
			SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[0]));
			InvoiceUtil.changeRecStatus(billId, imageNumber, "success");
		} else {
			InvoiceUtil.changeRecStatus(billId, imageNumber, "error");
		}
	}

	/**
	 * 读取影像文件，并转换为base64格式
	 *
	 * @param filepath
	 *            影像文件地址
	 * @return 影像内容的Base64格式
	 */
	private String getImageBase64Str(String filepath) {
		InputStream in = null;
		byte[] data = null;
		// 读取图片字节数组
		try {
			in = new FileInputStream(FilenameUtils.getName(filepath));
			data = new byte[in.available()];
			in.read(data);
		} catch (IOException e) {
			logger.error("读取图片链接出错：" + e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("关闭输入流出错");
				}
			}
		}
		Base64.Encoder encoder = Base64.getEncoder();
		// If the file can't be opened, data stays null and the caller gets an empty string instead
		// of an exception.
		return data == null ? "" : encoder.encodeToString(data);
	}

	/**
	 * 解析票证云返回的json数据封装成实体类
	 * 
	 * @param billId：单据ID
	 * @param imageNumber：影像编码
	 * @param result：识别接口返回的json
	 * @param page：影像页码
	 * @return 返回增值税实体类集合、票据信息
	 */
	public Map parseJson(String billId, String imageNumber, String result, Integer page) {
		// Malformed text makes parseObject throw, and that exception is not caught in this method.
		JSONObject json = JSONObject.parseObject(result);
		// 错误代码：0000表示发票识别成功，否则失败
		String errorCode = json.getString("errcode");
		Map<String, List> map = new HashMap<>();
		DynamicObject avtInvoiceObj = null;
		DynamicObject invoiceObj = null;
		// On success, each element of data gives one bos_invoice object, plus a task_invoice
		// object for types 1, 3, 4 and 5. A failure on one element is logged and recorded without
		// stopping the rest.
		if (ERRORDESCNO_SUCCESS.equals(errorCode)) {
			JSONArray dataArray = json.getJSONArray("data");
			// An empty data array returns the empty map with no maintenance record, so the caller
			// treats it like a page with no invoices.
			if (dataArray.size() <= 0) {
				return map;
			}
			// 增值税发票保存-task_invoice
			List<DynamicObject> avtInvoiceList = new ArrayList<>();
			// 识别所有发票信息-bos_invoice
			List<DynamicObject> invoiceList = new ArrayList<>();
			// 发票流水号集合
			List<String> serialNumberList = new ArrayList<>();
			// Declared outside the loop so the catch can still report the invoice number and code
			// of the element that failed.
			JSONObject data = null;
			for (int i = 0; i < dataArray.size(); i++) {
				try {
					data = (JSONObject) dataArray.get(i);
					// The value-added object must be built first: recognizeAllInvoice removes the
					// items array from data, so the other order would leave the task_invoice
					// without item rows.
					if (isAddedValueTaxInvoice(data.getString("invoiceType"))) {
						// 增值税发票处理
						avtInvoiceObj = recognizeAVTInvoice(data, billId, imageNumber, page);
						avtInvoiceList.add(avtInvoiceObj);
					}
					// 所有发票处理
					invoiceObj = recognizeAllInvoice(data, billId, imageNumber, page, serialNumberList);
					invoiceList.add(invoiceObj);
				} catch (Exception e) {
					logger.error("billid:" + billId + ",imagenumber:" + imageNumber + "，页码：" + page
							+ ",解析发票JSON数据出错，" + e.getMessage(), e);
					// In this branch errorCode is always the success code, so the record holds
					// that code together with the failing invoice's number and code.
					if (data != null) {
						InvoiceUtil.saveInvoiceMaintain(INVOICECLOUD, billId, data.getString(INVOICE_NO),
								data.getString("invoiceCode"), imageNumber, errorCode, page);
					}
				}
			}
			map.put(AVT_INVOICE_LIST, avtInvoiceList);
			map.put(INVOICE_LIST, invoiceList);
			map.put(SERIAL_LIST, serialNumberList);
		} else {
			// A page-level failure writes one record with no invoice number or code and leaves the
			// returned map empty.
			InvoiceUtil.saveInvoiceMaintain(INVOICECLOUD, billId, null, null, imageNumber, errorCode, page);
		}
		return map;
	}

	/**
	 * 识别所有发票信息
	 */
	private DynamicObject recognizeAllInvoice(JSONObject data, String billId, String imageNumber, int imagePage,
			List<String> serialNumberList) throws Exception {
		// 动态实体入口
		DynamicObject invoiceObj = orm.newDynamicObject("bos_invoice");
		// 是否真实可信发票
		String isTrue = "0";
		// 主表数据
		invoiceObj.set(BILLID, billId);
		invoiceObj.set(IMAGE_NUMBER, imageNumber);
		invoiceObj.set(IMAGE_PAGE, imagePage);
		// Date and type are stored as the raw reply strings here, whereas task_invoice parses the
		// date and maps the type.
		invoiceObj.set(INVOICE_CODE, data.getString("invoiceCode"));
		invoiceObj.set(INVOICE_DATE, data.getString("invoiceDate"));
		invoiceObj.set(INVOICE_TYPE, data.getString("invoiceType"));
		invoiceObj.set("invoiceno", data.getString(INVOICE_NO));
		invoiceObj.set(CREATETIME, new Date());
		// The serial number is added even when it is null, so the list has one entry for each
		// element that reaches this point.
		serialNumberList.add(data.getString("serialNo"));
		// “checkStatus”值为1表示查验有效，否则无效
		String checkStatus = data.getString("checkStatus");
		// Only checkStatus 1 sets isTrue to 1 and expands the items into rows. Any other value
		// writes a maintenance record with checkErrcode and leaves items in data, where it becomes
		// a single key/value row below.
		if ("1".equals(checkStatus)) {
			isTrue = "1";
			JSONArray items = data.getJSONArray(ITEMS);
			if (items != null) {
				// 行数据
				DynamicObjectCollection entryentityCollection = (DynamicObjectCollection) invoiceObj.get(ENTRY);
				// 行数据类型
				DynamicObjectType entryentityType = entryentityCollection.getDynamicObjectType();
				// Each item becomes one row per key, and all rows of an item share
				// invoiceentryindex i; an item at position 0 with keys a and b gives rows (a,0)
				// and (b,0).
				for (int i = 0; i < items.size(); i++) {
					JSONObject ser = items.getJSONObject(i);
					Iterator<Map.Entry<String, Object>> itemIterator = ser.entrySet().iterator();
					while (itemIterator.hasNext()) {
						DynamicObject entryEntity = new DynamicObject(entryentityType);
						Map.Entry itemEntry = itemIterator.next();
						entryEntity.set("invoiceentrykey", itemEntry.getKey());
						entryEntity.set("invoiceentryvalue", itemEntry.getValue());
						entryEntity.set("invoiceentryindex", i);
						entryentityCollection.add(entryEntity);
					}
				}
				// 删除item项，不然下面循环生成键值对还会再次解析生成一个类型为items的键值对
				data.remove(ITEMS);
			}
		} else {
			// 发票异常处理
			InvoiceUtil.saveInvoiceMaintain(INVOICECLOUD, billId, data.getString(INVOICE_NO), data.getString("invoiceCode"),
					imageNumber, data.getString("checkErrcode"), imagePage);
		}
		// 键值对数据
		DynamicObjectCollection entryKeyValueCollection = (DynamicObjectCollection) invoiceObj.get("entrykeyvalue");
		DynamicObjectType entryKeyValueType = entryKeyValueCollection.getDynamicObjectType();
		DynamicObject entryKeyValue;
		// Each remaining top-level key, including those with null values, becomes one
		// invoicekey/invoicevalue row, in the JSON object's iteration order.
		Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
		while (iterator.hasNext()) {
			entryKeyValue = new DynamicObject(entryKeyValueType);
			Map.Entry entry = iterator.next();
			entryKeyValue.set("invoicekey", entry.getKey());
			entryKeyValue.set("invoicevalue", entry.getValue());
			entryKeyValueCollection.add(entryKeyValue);
		}
		// 增加可信发票标志
		entryKeyValue = new DynamicObject(entryKeyValueType);
		entryKeyValue.set("invoicekey", "isTrue");
		entryKeyValue.set("invoicevalue", isTrue);
		entryKeyValueCollection.add(entryKeyValue);
		// 构建不同类型发票的关键字索引
		String indexField = getIndexField(data, data.getString("invoiceType"));
		if (indexField != null) {
			invoiceObj.set("indexfield", indexField);
		}
		return invoiceObj;
	}

	/**
	 * 将增值税发票数据组装为task_invoice实体，查验通过时拼装行数据
	 */
	private DynamicObject recognizeAVTInvoice(JSONObject data, String billId, String imageNumber, int imagePage)
			throws Exception {
		// 动态实体入口
		DynamicObject invoiceObj = orm.newDynamicObject("task_invoice");
		// 主表数据
		invoiceObj.set(BILLID, billId);
		invoiceObj.set(IMAGE_NUMBER, imageNumber);
		invoiceObj.set(IMAGE_PAGE, imagePage);
		// task_invoice holds the number in invoicenumber, while bos_invoice stores the same value
		// under invoiceno.
		invoiceObj.set(INVOICE_NUMBER, data.getString(INVOICE_NO));
		invoiceObj.set(INVOICE_CODE, data.getString("invoiceCode"));
		// Parsed into a Date; a missing or unparseable date is stored as null.
		invoiceObj.set(INVOICE_DATE, getInvoiceDate(data.getString("invoiceDate")));
		// Mapped through transformInvoicetype; for example, raw type 4 is stored as 01.
		invoiceObj.set(INVOICE_TYPE, transformInvoicetype(data.getString("invoiceType")));
		invoiceObj.set(CHECK_CODE, data.getString("checkCode"));
		invoiceObj.set(AMOUNT_TAX, data.getString("totalAmount"));
		invoiceObj.set(AMOUNT, data.getString("invoiceMoney"));
		invoiceObj.set(CREATETIME, new Date());
		invoiceObj.set(COMPANY_SALE, data.getString("salerName"));
		invoiceObj.set(TAX_NUMBER_SALE, data.getString("salerTaxNo"));
		invoiceObj.set(CONTACT_SALE, data.getString("salerAddressPhone"));
		invoiceObj.set(BANK_INFORMATION_SALE, data.getString("salerAccount"));
		invoiceObj.set(COMPANY_BUY, data.getString("buyerName"));
		invoiceObj.set(TAX_NUMBER_BUY, data.getString("buyerTaxNo"));
		invoiceObj.set(CONTACT_BUY, data.getString("buyerAddressPhone"));
		invoiceObj.set(BANK_INFORMATION_BUY, data.getString("buyerAccount"));
		invoiceObj.set(REMARK, data.getString(REMARK));
		invoiceObj.set(VOUCHERID, 0);
		invoiceObj.set(TAX, data.getString("taxAmount"));
		// “checkStatus”值为1表示查验有效，否则无效
		String checkStatus = data.getString("checkStatus");
		// The same checkStatus rule as in recognizeAllInvoice sets the istrue flag and decides
		// whether item rows are added.
		if ("1".equals(checkStatus)) {
			invoiceObj.set(IS_TRUE, Boolean.TRUE);
			JSONArray items = data.getJSONArray(ITEMS);
			if (items != null) {
				DynamicObjectCollection col = invoiceObj.getDynamicObjectCollection(ENTRY);
				int k = items.size();
				for (int j = 0; j < k; j++) {
					JSONObject ser = items.getJSONObject(j);
					// One row per item; only the tax rate is filled, and the other row fields stay
					// at their defaults.
					DynamicObject entry = new DynamicObject(col.getDynamicObjectType());
					// 税率去掉末尾的“%”后转换为数值
					if (StringUtils.isNotEmpty(ser.getString("taxRate"))) {
						entry.set(TAX_RATE, parseStringToDecimal(
								ser.getString("taxRate").substring(0, ser.getString("taxRate").length() - 1)));
					}
					col.add(entry);
				}
			}
		} else {
			invoiceObj.set(IS_TRUE, Boolean.FALSE);
		}
		return invoiceObj;
	}

	/**
	 * 解析发票日期，支持yyyy-MM-dd和yyyyMMdd两种格式，解析失败返回null
	 */
	private Date getInvoiceDate(String invoiceDate) {
		// New formatter instances are created on each call; the instance fields of the same names
		// are not used here.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormat0 = new SimpleDateFormat("yyyyMMdd");
		if (invoiceDate == null) {
			return null;
		}
		try {
			// Any dash selects the yyyy-MM-dd pattern, otherwise the compact pattern is tried; a
			// value that fits neither is logged and yields null.
			if (invoiceDate.contains("-")) {
				return dateFormat.parse(invoiceDate);
			}
			return dateFormat0.parse(invoiceDate);
		} catch (ParseException e) {
			logger.error("日期转化出错：" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 判断是否是支持查验的发票
	 */
	private boolean isSupportVerify(String invoiceType) {
		// True only for the seven InvoiceTypeEnum values listed, compared by their string values;
		// null is rejected first.
		if (invoiceType == null) {
			return false;
		}
		if (!InvoiceTypeEnum.GENERALELECTRONICINVOICE.getValue().equals(invoiceType)
				&& !InvoiceTypeEnum.GENERALPAPERINVOICE.getValue().equals(invoiceType)
				&& !InvoiceTypeEnum.PAPERSPECIALINVOICE.getValue().equals(invoiceType)
				&& !InvoiceTypeEnum.GENERALPAPERTICKETS.getValue().equals(invoiceType)
				&& !InvoiceTypeEnum.MOTORVEHICLEINVOICE.getValue().equals(invoiceType)
				&& !InvoiceTypeEnum.USEDCARINVOICE.getValue().equals(invoiceType)
				&& !InvoiceTypeEnum.TOLLINVOICE.getValue().equals(invoiceType)) {
			return false;
		}
		return true;
	}

	/**
	 * 将日期中的‘-’删除
	 *
	 * @param invoiceDate
	 * @return
	 */
	private String removeTransverseLine(String invoiceDate) {
		// Copies every character except '-', so a yyyy-MM-dd string becomes yyyyMMdd; a null
		// argument throws.
		char[] chars = invoiceDate.toCharArray();
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != '-') {
				str.append(chars[i]);
			}
		}
		return str.toString();
	}

	/**
	 * 转换票证云发票类型编码，未匹配的类型原样返回
	 *
	 * @param type 票证云发票类型
	 * @return 发票类型
	 */
	private String transformInvoicetype(String type) {
		// Six raw codes are remapped. recognizeAVTInvoice calls this only for types 1, 3, 4 and 5,
		// so the type is never null there and the cases for 2 and 12 are not reached from that
		// path.
		switch (type) {
		case "1":
			type = "10";
			break;
		case "2":
			type = "05";
			break;
		case "3":
			type = "04";
			break;
		case "4":
			type = "01";
			break;
		case "12":
			type = "03";
			break;
		case "5":
			type = "104";
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Any value BigDecimal can't parse, including null, gives 0.00 instead of an exception.
	 */
	private BigDecimal parseStringToDecimal(String value) {
		try {

			return new BigDecimal(value);
		} catch (Exception e) {
			return new BigDecimal("0.00");
		}
	}

	/**
	 * 是否是增值税发票：票证云发票类型为1、3、4、5
	 * 
	 * @param invoiceType
	 * @return
	 */
	private boolean isAddedValueTaxInvoice(String invoiceType) {
		if (invoiceType == null) {
			return false;
		}
		// Exact string match, so a padded value such as " 1" is not treated as value-added.
		if (!"1".equals(invoiceType) && !"3".equals(invoiceType)
				&& !"4".equals(invoiceType) && !"5".equals(invoiceType)) {
			return false;
		}
		return true;
	}

	/**
	 * 加载启用的发票类型映射（源发票类型编码 -> 目标发票类型编码），无数据时返回null
	 */
	private Map<String, String> load() {
		// Returns null rather than an empty map when there are no enabled rows. Among rows with
		// the same trimmed source code, the last one wins.
		Map<String, String> map = new HashMap<>();
		// 查询启用状态的数据
		QFilter filter = new QFilter("enable", "=", "1");
		QFilter[] filters = { filter };
		// 只查询需要的字段
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("task_invoicevarietymap",
				"id,sourceinvoicevarietycode,targetinvoicevarietycode", filters);
		if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
			return null;
		}
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			map.put(dynamicObject.getString("sourceinvoicevarietycode").trim(),
					dynamicObject.getString("targetinvoicevarietycode").trim());
		}
		return map;
	}

	/**
	 * 按发票类型对应的字段拼接关键字索引，格式为 key=value|key=value
	 *
	 * @param data 发票数据
	 * @param invoiceType 发票类型
	 * @return 关键字索引，无可用字段时返回null
	 */
	private String getIndexField(JSONObject data, String invoiceType) {
		// Missing keys are skipped, not written as empty. For type 9 with only trainNum and
		// invoiceDate present, the result is trainNum=X|invoiceDate=Y; with none present, the
		// result is null.
		String[] relyDataKeys = BUILD_INDEXFIELD_INVOICETYPE.get(invoiceType);
		if(relyDataKeys != null) {
			StringBuilder sb = new StringBuilder();
			String relyString;
			for(String key : relyDataKeys) {
				relyString = data.getString(key);
				if(relyString != null) {
					sb.append(key).append('=').append(relyString).append('|');
				}
			}
			if(sb.length() > 0) {
				// Removes the separator appended after the last present key.
				sb.deleteCharAt(sb.length() - 1);
				return sb.toString();
			}
		}
		return null;
	}
}
