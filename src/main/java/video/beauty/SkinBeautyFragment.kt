/*
 * A two-tab skin panel for buffing (磨皮) and whitening (美白). It highlights one tab at a time and
 * reports the choice to an OnSkinTabListener. loadData selects buffing by default. Taps first log
 * an event and then select. selectBeauty selects by BeautyData id, and reportBeauty only logs;
 * both map 50001 and 50002 to the two tabs. The listener is lateinit, so setOnSkinTabListener must
 * run before any selection, including the default one.
 */
package video.beauty

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.fragment.BaseFragment
import app.fragment.Initializable
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoBeauty
import kotlinx.android.synthetic.main.fragment_menu_beauty_select.*

class SkinBeautyFragment : BaseFragment(),Initializable {

    private lateinit var listener:OnSkinTabListener
     companion object Factory{

        fun newInstance(showTAG:String):SkinBeautyFragment{
            val bundle = Bundle()
            bundle.putString("fragment_intent_put_show_tag",showTAG)
            val fragment = SkinBeautyFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    interface OnSkinTabListener{
        fun onBuffingSelected()
        fun onWhiteSelected()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu_beauty_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initPresenter()
    }

    override fun initView() {

    }

    override fun initData() {

    }

    override fun bindListener() {
        tv_beauty_buffing.setOnClickListener { onSkinClick(it)   }
        tv_beauty_white.setOnClickListener   { onWhiteClick(it)    }
    }

    override fun loadData() {
        selectDefault()
    }

    fun initPresenter(){
        initAll()
    }

    private fun onSkinClick(view: View){
        EventReporter.onEvent("sp_skin_tab","分类","磨皮")
        selectBuffing()

    }

    private fun onWhiteClick(view: View){
        EventReporter.onEvent("sp_skin_tab","分类","美白")
        selectWhite()
    }


    private fun selectBuffing(){
        // Highlights one tab and greys the other before telling the listener, so both never show
        // as selected together.
        tv_beauty_buffing.setIconColor(resources.getColorStateList(R.color.video_edit_point_color))
        tv_beauty_white.setIconColor(resources.getColorStateList(R.color.sb__text_color))
        listener.onBuffingSelected()
    }

    private fun selectWhite(){
        tv_beauty_white.setIconColor(resources.getColorStateList(R.color.video_edit_point_color))
        tv_beauty_buffing.setIconColor(resources.getColorStateList(R.color.sb__text_color))
        listener.onWhiteSelected()
    }

    // Buffing is the default tab.
    fun selectDefault(){
        selectBuffing()
    }

    // 50001: 磨皮, 50002: 美白
    fun reportBeauty(beautyData:VideoBeauty.BeautyData){
        // Ids other than 50001 and 50002 send no event.
        when(beautyData.id){
            50001 -> {
                EventReporter.onEvent("sp_skin_tab","分类","磨皮")
            }
            50002 -> {
                EventReporter.onEvent("sp_skin_tab","分类","美白")
            }
        }
    }

    fun selectBeauty(beautyData: VideoBeauty.BeautyData) {
        // Selects without logging; an unmatched id leaves the colors unchanged and calls no
        // listener.
        when (beautyData.id) {
            50001 -> {
                selectBuffing()
            }
            50002 -> {
                selectWhite()
            }
        }
    }

    fun setOnSkinTabListener(onBeautySelectorListener: OnSkinTabListener){
        listener = onBeautySelectorListener
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }

}
