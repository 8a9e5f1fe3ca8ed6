package com.cylara.mobiaudit.sync.dao;

/**
 * The "error" object of a MediaHub chunk reply.
 */
public class MHUploadAttachmentResponseError {

  String source;

  /**
   * @return what rejected the file, e.g. "file_type_not_supported" or "file_contains_a_virus"
   */
  public String getSource() {
    return source;
  }
}
