package response

/**
 * Has no members; ListApiResponse.data is typed by it.
 */
class PageData<T>
