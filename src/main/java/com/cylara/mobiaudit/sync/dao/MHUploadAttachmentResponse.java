package com.cylara.mobiaudit.sync.dao;

/**
 * The field names, including the capitalised AttachmentID, are left as they stand. Renaming them
 * can break mapping by field name.
 */
public class MHUploadAttachmentResponse {

  String AttachmentID;
  MHUploadAttachmentResponseError error;
  String status;

  /**
   * @return the attachmentID
   */
  public String getAttachmentID() {
    return AttachmentID;
  }

  /**
   * @return the error
   */
  public MHUploadAttachmentResponseError getError() {
    return error;
  }

  /**
   * @return the status
   */
  public String getStatus() {
    return status;
  }

  /**
   * @param pAttachmentID the attachmentID to set
   */
  public void setAttachmentID(String pAttachmentID) {
    AttachmentID = pAttachmentID;
  }

  /**
   * @param pError the error to set
   */
  public void setError(MHUploadAttachmentResponseError pError) {
    error = pError;
  }

  /**
   * @param pStatus the status to set
   */
  public void setStatus(String pStatus) {
    status = pStatus;
  }
}
