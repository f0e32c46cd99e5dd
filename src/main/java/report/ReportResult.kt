package report

/**
 * 举报执行结果
 */
class ReportResult constructor(val success: Boolean) {
}
