/*
 * One call that recognises the invoices in a bill's image and saves them, throwing any failure.
 */
package kd.bos.invoice.service;

/**
 * 发票识别接口：识别影像中的发票并保存（研究院、发票云两种实现，由共享控制变量InvoiceService选择）
 */
public interface InvoiceServiceInterface {

    void recognitionAndSaveInvoice(String imageUrl, String billId, String imageNumber) throws Exception;
}
