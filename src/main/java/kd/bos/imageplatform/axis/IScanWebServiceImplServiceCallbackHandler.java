package kd.bos.imageplatform.axis;

/**
 *  IScanWebServiceImplServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class IScanWebServiceImplServiceCallbackHandler{



    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be avilable at the time this callback is called.
     */
    public IScanWebServiceImplServiceCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public IScanWebServiceImplServiceCallbackHandler(){
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        return clientData;
     }

        
           /**
            * auto generated Axis2 call back method for getUserInfo method
            * override this method for handling normal response from getUserInfo operation
            */
           public void receiveResultgetUserInfo(
                    IScanWebServiceImplServiceStub.GetUserInfoResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getUserInfo operation
           */
            public void receiveErrorgetUserInfo(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for destroyBillImage method
            * override this method for handling normal response from destroyBillImage operation
            */
           public void receiveResultdestroyBillImage(
                    IScanWebServiceImplServiceStub.DestroyBillImageResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from destroyBillImage operation
           */
            public void receiveErrordestroyBillImage(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for qualifiedImage method
            * override this method for handling normal response from qualifiedImage operation
            */
           public void receiveResultqualifiedImage(
                    IScanWebServiceImplServiceStub.QualifiedImageResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from qualifiedImage operation
           */
            public void receiveErrorqualifiedImage(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getViewUrl method
            * override this method for handling normal response from getViewUrl operation
            */
           public void receiveResultgetViewUrl(
                    IScanWebServiceImplServiceStub.GetViewUrlResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getViewUrl operation
           */
            public void receiveErrorgetViewUrl(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for createImagePaths method
            * override this method for handling normal response from createImagePaths operation
            */
           public void receiveResultcreateImagePaths(
                    IScanWebServiceImplServiceStub.CreateImagePathsResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from createImagePaths operation
           */
            public void receiveErrorcreateImagePaths(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getMobileBatchViewUrl method
            * override this method for handling normal response from getMobileBatchViewUrl operation
            */
           public void receiveResultgetMobileBatchViewUrl(
                    IScanWebServiceImplServiceStub.GetMobileBatchViewUrlResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getMobileBatchViewUrl operation
           */
            public void receiveErrorgetMobileBatchViewUrl(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getScanHomeUrl method
            * override this method for handling normal response from getScanHomeUrl operation
            */
           public void receiveResultgetScanHomeUrl(
                    IScanWebServiceImplServiceStub.GetScanHomeUrlResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getScanHomeUrl operation
           */
            public void receiveErrorgetScanHomeUrl(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for rescan_IMG_Status method
            * override this method for handling normal response from rescan_IMG_Status operation
            */
           public void receiveResultrescan_IMG_Status(
                    IScanWebServiceImplServiceStub.Rescan_IMG_StatusResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from rescan_IMG_Status operation
           */
            public void receiveErrorrescan_IMG_Status(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for deleteBarcode method
            * override this method for handling normal response from deleteBarcode operation
            */
           public void receiveResultdeleteBarcode(
                    IScanWebServiceImplServiceStub.DeleteBarcodeResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from deleteBarcode operation
           */
            public void receiveErrordeleteBarcode(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getQueryVoucherList method
            * override this method for handling normal response from getQueryVoucherList operation
            */
           public void receiveResultgetQueryVoucherList(
                    IScanWebServiceImplServiceStub.GetQueryVoucherListResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getQueryVoucherList operation
           */
            public void receiveErrorgetQueryVoucherList(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for synVoucherInfo method
            * override this method for handling normal response from synVoucherInfo operation
            */
           public void receiveResultsynVoucherInfo(
                    IScanWebServiceImplServiceStub.SynVoucherInfoResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from synVoucherInfo operation
           */
            public void receiveErrorsynVoucherInfo(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getViewUrl2ReScan method
            * override this method for handling normal response from getViewUrl2ReScan operation
            */
           public void receiveResultgetViewUrl2ReScan(
                    IScanWebServiceImplServiceStub.GetViewUrl2ReScanResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getViewUrl2ReScan operation
           */
            public void receiveErrorgetViewUrl2ReScan(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for access_IMG_Status method
            * override this method for handling normal response from access_IMG_Status operation
            */
           public void receiveResultaccess_IMG_Status(
                    IScanWebServiceImplServiceStub.Access_IMG_StatusResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from access_IMG_Status operation
           */
            public void receiveErroraccess_IMG_Status(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for AutomaticSignArchiving method
            * override this method for handling normal response from AutomaticSignArchiving operation
            */
           public void receiveResultautomaticSignArchiving(
                    IScanWebServiceImplServiceStub.AutomaticSignArchivingResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from AutomaticSignArchiving operation
           */
            public void receiveErrorautomaticSignArchiving(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for rejectImage method
            * override this method for handling normal response from rejectImage operation
            */
           public void receiveResultrejectImage(
                    IScanWebServiceImplServiceStub.RejectImageResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from rejectImage operation
           */
            public void receiveErrorrejectImage(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for setImageState method
            * override this method for handling normal response from setImageState operation
            */
           public void receiveResultsetImageState(
                    IScanWebServiceImplServiceStub.SetImageStateResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from setImageState operation
           */
            public void receiveErrorsetImageState(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for canCel_RejectImage method
            * override this method for handling normal response from canCel_RejectImage operation
            */
           public void receiveResultcanCel_RejectImage(
                    IScanWebServiceImplServiceStub.CanCel_RejectImageResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from canCel_RejectImage operation
           */
            public void receiveErrorcanCel_RejectImage(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getMobileScanUrl method
            * override this method for handling normal response from getMobileScanUrl operation
            */
           public void receiveResultgetMobileScanUrl(
                    IScanWebServiceImplServiceStub.GetMobileScanUrlResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getMobileScanUrl operation
           */
            public void receiveErrorgetMobileScanUrl(java.lang.Exception e) {
            }
                
           /**
            * auto generated Axis2 call back method for getMobileViewUrl method
            * override this method for handling normal response from getMobileViewUrl operation
            */
           public void receiveResultgetMobileViewUrl(
                    IScanWebServiceImplServiceStub.GetMobileViewUrlResponse result
                        ) {
           }

          /**
           * auto generated Axis2 Error handler
           * override this method for handling error response from getMobileViewUrl operation
           */
            public void receiveErrorgetMobileViewUrl(java.lang.Exception e) {
            }
                


}
