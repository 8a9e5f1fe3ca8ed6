/*
 * Turns a JSON syntax tree of comparisons joined by && and || into an SQL WHERE expression.
 * translate parses the JSON with Gson into nested maps and walks them recursively according to
 * each node's type. Column names are checked against the set given to setColumns and
 * quote-escaped. Literals are written inline or, after setUseParameters(true), replaced by '?' and
 * collected in getParameters in the order they appear. Call the setters before translate;
 * parameters pile up across calls, so use a new translator for each filter.
 */
package com.cylara.mobiaudit.sql;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class to translate JSON expressions to SQL. During translations, aliases to use during execution
 * are created in the parameters array. Column names are escaped.
 */
public class SqlTranslator {
  /**
   * Writes doubles with US digits, no grouping and up to 340 fraction digits, so 30.0 prints as 30
   * and 1.5E-7 as 0.00000015 rather than in exponent form.
   */
  private final NumberFormat numberFormat;
  private HashSet<String> columnNames = new HashSet<String>();

  List<Object> parameters = new ArrayList<>();

  boolean useParameters;

  public SqlTranslator() {
    numberFormat = DecimalFormat.getInstance(Locale.US);
    numberFormat.setGroupingUsed(false);
    numberFormat.setMaximumFractionDigits(340);
  }

  private String formatNumber(Double n) {
    return numberFormat.format(n);
  }

  /**
   * Gson reads every JSON number in a Map as Double, so only String and Double literals are
   * accepted, and booleans or any other value throw.
   */
  private String formatLiteral(Object value) {
    if (!useParameters) {
      if (value instanceof String) {
        return "'" + escapeString((String) value) + "'";
      } else if (value instanceof Double) {
        return formatNumber((Double) value);
      } else {
        throw new SqlTranslationException("TOSQL: Literal not supported");
      }
    } else {
      if (value instanceof String || value instanceof Double) {
        parameters.add(value);
        return "?";
      } else {
        throw new SqlTranslationException("TOSQL: Literal not supported");
      }
    }
  }

  public String translate(String value) {
    com.google.gson.Gson parser = new com.google.gson.Gson();
    // A null or empty input parses to null, which toSqlExpression rejects.
    Map json = parser.fromJson(value, Map.class);
    return toSqlExpression(json);
  }

  private static HashMap<String, String> logicOperators = new HashMap<String, String>();

  static {
    logicOperators.put("&&", "AND");
    logicOperators.put("||", "OR");
  }

  private static HashMap<String, String> comparisonOperators = new HashMap<String, String>();

  static {
    comparisonOperators.put("==", "=");
    comparisonOperators.put("===", "=");
    comparisonOperators.put("!=", "<>");
    comparisonOperators.put("!==", "<>");
    comparisonOperators.put(">", ">");
    comparisonOperators.put(">=", ">=");
    comparisonOperators.put("<", "<");
    comparisonOperators.put("<=", "<=");
  }

  private boolean isLogicalExpression(Map expression) {
    if (expression == null || expression.get("type") == null) {
      return false;
    }
    return "LogicalExpression".equals(expression.get("type"));
  }

  /**
   * With no columns set, any name passes; otherwise it must match a known column
   * case-insensitively. Doubling double quotes keeps the name inside its quoted identifier.
   */
  private String escapeColumnName(String name) {

    if (columnNames.size() > 0) {
      if (!columnNames.contains(name.toLowerCase(Locale.US))) {
        throw new SqlTranslationException("TOSQL: incorrect column name");
      }
    }

    return name.replace("\"", "\"\"");
  }

  private String toSqlExpression(Map expression) {
    if (expression == null || expression.get("type") == null) {
      throw new SqlTranslationException("TOSQL: Expression expected");
    }
    if ("ExpressionStatement".equals(expression.get("type"))) {
      return expressionStatementToSql(expression);
    } else if ("LogicalExpression".equals(expression.get("type"))) {
      return logicalToSql(expression);
    } else if ("BinaryExpression".equals(expression.get("type"))) {
      return binaryToSql(expression);
    } else {
      throw new SqlTranslationException("TOSQL: Expression expected");
    }
  }

  private String escapeString(String s) {
    return s.replace("'", "''");
  }

  /**
   * Compares the column on the left with a Literal on the right. == or === against a null literal
   * becomes 'is null' and != or !== becomes 'is not null', because = NULL never matches in SQL.
   * E.g. Age >= 18 gives "Age" >= 18, or "Age" >= ? with parameter 18.0.
   */
  private String binaryToSql(Map binaryExpression) {
    if (!comparisonOperators.containsKey((String) binaryExpression.get("operator"))) {
      throw new SqlTranslationException("TOSQL: Unexpected operator");
    }

    StringBuilder sb = new StringBuilder();
    if (comparisonOperators.get((String)binaryExpression.get("operator")).equals("=") &&
            "Literal".equals(((Map)binaryExpression.get("right")).get("type")) &&
            ((Map)binaryExpression.get("right")).get("value") == null) {
      sb.append(columnToSql((Map) binaryExpression.get("left")));
      sb.append(" is null ");
    } else if (comparisonOperators.get((String)binaryExpression.get("operator")).equals("<>") &&
            "Literal".equals(((Map)binaryExpression.get("right")).get("type")) &&
            ((Map)binaryExpression.get("right")).get("value") == null) {
      sb.append(columnToSql((Map) binaryExpression.get("left")));
      sb.append(" is not null ");
    } else {
      sb.append(columnToSql((Map) binaryExpression.get("left")));
      sb.append(" ");
      sb.append(comparisonOperators.get((String) binaryExpression.get("operator")));
      sb.append(" ");
      sb.append(literalToSql((Map) binaryExpression.get("right")));
    }

    return sb.toString();
  }

  /**
   * Accepts a string Literal or an Identifier as the column; either way the name is validated and
   * double-quoted.
   */
  private String columnToSql(Map item) {
    StringBuilder sb = new StringBuilder();
    if ("Literal".equals(item.get("type"))) {
      sb.append('"');
      sb.append(escapeColumnName((String) item.get("value")));
      sb.append('"');
    } else if ("Identifier".equals(item.get("type"))) {
      sb.append('"');
      sb.append(escapeColumnName((String) item.get("name")));
      sb.append('"');
    } else {
      throw new SqlTranslationException("TOSQL: Unexpected token for column name");
    }
    return sb.toString();
  }

  private String literalToSql(Map item) {
    if (!"Literal".equals(item.get("type"))) {
      throw new SqlTranslationException("TOSQL: Unexpected token for a value");
    }
    return formatLiteral(item.get("value"));
  }

  private String expressionStatementToSql(Map expression) {
    return toSqlExpression((Map) expression.get("expression"));
  }

  /**
   * Nested logical operands are put in parentheses to keep the tree's grouping, so a && (b || c)
   * gives roughly "a" = 1 AND ("b" = 2 OR "c" = 3); comparison operands need none.
   */
  private String logicalToSql(Map logicalExpression) {
    if (!logicOperators.containsKey((String) logicalExpression.get("operator"))) {
      throw new SqlTranslationException("TOSQL: Unexpected logic operator");
    }
    String result = "";
    if (isLogicalExpression((Map) logicalExpression.get("left"))) {
      result += " (";
      result += toSqlExpression((Map) logicalExpression.get("left"));
      result += ") ";
    } else {
      result += toSqlExpression((Map) logicalExpression.get("left"));
      result += " ";
    }

    result += logicOperators.get((String) logicalExpression.get("operator"));

    if (isLogicalExpression((Map) logicalExpression.get("right"))) {
      result += " (";
      result += toSqlExpression((Map) logicalExpression.get("right"));
      result += ") ";
    } else {
      result += " ";
      result += toSqlExpression((Map) logicalExpression.get("right"));
    }

    return result;
  }

  public List<Object> getParameters() {
    return parameters;
  }

  /**
   * Stores names lower-cased in the US locale to match the case-insensitive check in
   * escapeColumnName; null names are skipped, and each call adds to the names already stored.
   */
  public void setColumns(Collection<RawDataSetColumn> columns) {
    for (RawDataSetColumn rawDataSetColumn : columns) {
      if (rawDataSetColumn.getName() != null) {
        columnNames.add(rawDataSetColumn.getName().toLowerCase(Locale.US));
      }
    }
  }

  public void setUseParameters(boolean value) {
    this.useParameters = value;
  }
}
