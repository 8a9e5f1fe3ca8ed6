package com.cylara.mobiaudit.sync.dao;

import java.util.Map;

/**
 * Step-1 reply of the MediaHub upload: the URL the chunks are posted to and the form values
 * ("uploadProperties") each chunk repeats.
 */
public class UploadAttachmentResponse {

  String uploadUrl;
  Map<String, Object> formData;

  /**
   * @return the absolute URL the chunks are posted to
   */
  public String getUploadUrl() {
    return uploadUrl;
  }

  /**
   * @return the form values to send with every chunk
   */
  public Map<String, Object> getFormData() {
    return formData;
  }
}
