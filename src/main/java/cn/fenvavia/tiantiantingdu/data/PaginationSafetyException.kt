/*
 * Exception raised by FullPaginationPolicy when paging counts are inconsistent or over the limit.
 */
package cn.fenvavia.tiantiantingdu.data

class PaginationSafetyException(message: String) : IllegalStateException(message)
