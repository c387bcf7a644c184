package kd.bos.stubs.servers;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The scanned pages the replacement image viewer serves and the replacement invoice recognisers read.
 * A page that shows invoices is the UTF-8 text "KDINVOICE" + newline + a JSON array of what is printed on
 * each invoice, under the invoice cloud's names (invoiceType, invoiceCode, invoiceNo, invoiceDate, checkCode,
 * salerName, salerTaxNo, salerAddressPhone, salerAccount, buyerName, buyerTaxNo, buyerAddressPhone,
 * buyerAccount, invoiceMoney, taxAmount, totalAmount, remark, hasSeal, items[{goodsName, specModel, num,
 * unitPrice, detailAmount, taxRate, taxAmount}], …). Any other bytes show nothing a recogniser can read.
 */
public class InvoiceImages {
    private static final String MARK = "KDINVOICE\n";

    /** A page showing these invoices (an empty page, such as a bill's cover sheet, when none). */
    public static byte[] page(JSONObject... invoices) {
        JSONArray array = new JSONArray();
        for (JSONObject invoice : invoices) {
            array.add(invoice);
        }
        return (MARK + array.toJSONString()).getBytes(StandardCharsets.UTF_8);
    }

    /** The invoices the page shows, or null when it cannot be read. */
    public static JSONArray read(byte[] image) {
        String text = new String(image, StandardCharsets.UTF_8);
        if (!text.startsWith(MARK)) {
            return null;
        }
        try {
            return JSONArray.parseArray(text.substring(MARK.length()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The check both recognisers make: amount without tax plus tax equals the total. */
    static boolean amountsAgree(JSONObject invoice) {
        BigDecimal money = invoice.getBigDecimal("invoiceMoney");
        BigDecimal tax = invoice.getBigDecimal("taxAmount");
        BigDecimal total = invoice.getBigDecimal("totalAmount");
        return money != null && tax != null && total != null && money.add(tax).compareTo(total) == 0;
    }
}
