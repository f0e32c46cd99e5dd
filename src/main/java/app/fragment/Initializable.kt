/*
 * Four setup hooks; initAll runs them in a fixed order: views, data, listeners, then loading.
 */
package app.fragment

interface Initializable {
    /**
     * 初始化视图
     */
    fun initView()

    /**
     * 加载数据
     */
    fun initData()

    /**
     * 加载事件
     */
    fun bindListener()

    /**
     * 加载数据, 获取数据
     */
    fun loadData()

    /**
     * 全部初始化
     */
    fun initAll() {
        initView()
        initData()
        bindListener()
        loadData()
    }
}
