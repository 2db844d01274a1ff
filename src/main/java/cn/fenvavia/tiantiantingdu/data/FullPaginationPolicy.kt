/*
 * Checks each fetched page of a full paginated download and tells the caller whether to stop,
 * throwing PaginationSafetyException when counts disagree or the 10,000-record cap would be
 * passed. The caller passes the 1-based page index, page size and item count, running fetched and
 * unique totals, and the server total reported now and on the previous page. All validation runs
 * before any stop decision; true means stop and false means fetch the next page.
 */
package cn.fenvavia.tiantiantingdu.data

object FullPaginationPolicy {
    const val MAX_RECORDS = 10_000

    fun shouldStop(
        pageIndex: Int,
        pageSize: Int,
        pageItemCount: Int,
        addedUniqueGuidCount: Int,
        fetchedCount: Int,
        uniqueRecordCount: Int,
        previousExpectedTotal: Int?,
        currentExpectedTotal: Int?
    ): Boolean {
        if (pageSize <= 0 ||
            pageItemCount < 0 ||
            pageItemCount > pageSize ||
            addedUniqueGuidCount < 0 ||
            fetchedCount < 0 ||
            uniqueRecordCount < 0 ||
            previousExpectedTotal?.let { it < 0 } == true ||
            currentExpectedTotal?.let { it < 0 } == true
        ) {
            throw PaginationSafetyException("分页参数异常，请重试")
        }

        // Number of full pages needed to reach MAX_RECORDS; one extra empty page is allowed to confirm the end.
        val maxPageIndex = ((MAX_RECORDS - 1).toLong() / pageSize.toLong()) + 1
        // With pageSize 20, maxPageIndex is 9999/20+1 = 500, so pages 1 to 501 are accepted.
        if (pageIndex !in 1..(maxPageIndex + 1)) {
            throw PaginationSafetyException("分页页数超过安全上限，请重试")
        }
        // The reported total must not change between pages, including a change between null and a
        // number.
        if (pageIndex > 1 && previousExpectedTotal != currentExpectedTotal) {
            throw PaginationSafetyException("分页总数发生变化，请重试")
        }
        if (currentExpectedTotal != null && currentExpectedTotal > MAX_RECORDS) {
            throw PaginationSafetyException("数据量超过安全上限，请缩小范围后重试")
        }
        if (fetchedCount > MAX_RECORDS || uniqueRecordCount > MAX_RECORDS) {
            throw PaginationSafetyException("数据量超过安全上限，请缩小范围后重试")
        }
        // Every earlier page must have been full: page 3 of size 20 holding 5 items requires
        // fetchedCount 45.
        if ((pageIndex - 1L) * pageSize.toLong() + pageItemCount != fetchedCount.toLong() ||
            uniqueRecordCount > fetchedCount
        ) {
            throw PaginationSafetyException("分页累计数据异常，请重试")
        }
        // A non-empty page whose items are not all new GUIDs means the server repeated records.
        if (pageItemCount > 0 && addedUniqueGuidCount != pageItemCount) {
            throw PaginationSafetyException("分页数据未继续推进，请重试")
        }
        if (uniqueRecordCount != fetchedCount) {
            throw PaginationSafetyException("分页数据未继续推进，请重试")
        }

        // The extra empty page is valid only with no reported total and exactly MAX_RECORDS
        // collected.
        if (pageIndex.toLong() == maxPageIndex + 1L) {
            if (
                currentExpectedTotal != null ||
                pageItemCount != 0 ||
                fetchedCount != MAX_RECORDS ||
                uniqueRecordCount != MAX_RECORDS
            ) {
                throw PaginationSafetyException("分页页数超过安全上限，请重试")
            }
            return true
        }
        if (currentExpectedTotal != null && fetchedCount >= currentExpectedTotal) {
            if (uniqueRecordCount != currentExpectedTotal) {
                throw PaginationSafetyException("分页数据不完整，请重试")
            }
            return true
        }
        if (pageItemCount == 0) {
            if (currentExpectedTotal != null && uniqueRecordCount < currentExpectedTotal) {
                throw PaginationSafetyException("分页数据提前结束，请重试")
            }
            return true
        }
        // A short page ends a download that has no total; with a total, it means the total was
        // never reached.
        if (pageItemCount < pageSize) {
            if (currentExpectedTotal != null) {
                throw PaginationSafetyException("分页数据提前结束，请重试")
            }
            return true
        }
        // A full last page without a total must land exactly on MAX_RECORDS; returning false asks
        // for one more empty page to confirm the end.
        if (pageIndex >= maxPageIndex) {
            if (
                currentExpectedTotal != null ||
                fetchedCount != MAX_RECORDS ||
                uniqueRecordCount != MAX_RECORDS
            ) {
                throw PaginationSafetyException("分页页数超过安全上限，请重试")
            }
            return false
        }
        return false
    }
}
