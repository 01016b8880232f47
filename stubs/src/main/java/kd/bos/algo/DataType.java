// Stand-in for the host platform: column data types of a DataSet row meta.
package kd.bos.algo;

public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, DateType, BooleanType
}
