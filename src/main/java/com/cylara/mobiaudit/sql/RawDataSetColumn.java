package com.cylara.mobiaudit.sql;

/**
 * One column of a raw dataset as the server describes it (ColumnID, name, datatype). Kept with
 * the resource in the inbox file; the datatype is the SQLite type of the column.
 */
public class RawDataSetColumn {

  private Integer id;
  private String name;
  private String type;

  public RawDataSetColumn(Integer id, String name, String type) {
    this.id = id;
    this.name = name;
    this.type = type;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  /**
   * Columns stored without a datatype get TEXT, so their table can still be created.
   */
  public void migrate() {
    if (type == null) {
      type = "TEXT";
    }
  }
}
