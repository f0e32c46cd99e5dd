/*
 * A face-shape tab panel with five icon tabs, each tied to a fixed id from 50001001 to 50001005. A
 * tap or a call to selectTab runs updateSelection. It highlights the matching tab and greys the
 * rest. For the match, it looks up a BeatuyFaceBean by that id in BeatuyMaterial's faces and
 * passes it to the listener. Only taps also send an analytics event. setOnBeautySelectorListener
 * must be called before any selection, because listener is lateinit and is read without a check.
 */
package video.beauty

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.beauty.material.BeatuyMaterial
import app.fragment.BaseFragment
import app.fragment.Initializable
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.video.material.beatuy.BeatuyFaceBean
import com.renvozo.videoedit.R
import kotlinx.android.synthetic.main.fragment_menu_beauty_select_face.*

class FaceBeautyFragment : BaseFragment(),Initializable {

    // Uninitialized until setOnBeautySelectorListener runs; reading it earlier throws
    // UninitializedPropertyAccessException.
    private lateinit var listener: OnFaceSelectedListener
    // The last id passed to notifySelected; it starts at 0, which matches no tab.
    private var selectedId:Int = 0

    companion object Factory {
        /**
         * The id the standard tab selects.
         */
        private const val DEFAULT_TAB_ID = 50001001
        fun newInstance(showTAG:String):FaceBeautyFragment{
            val bundle = Bundle()
            // Read back in onCreate into showTag.
            bundle.putString("fragment_intent_put_show_tag", showTAG)
            val fragment = FaceBeautyFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
    interface OnFaceSelectedListener{
        fun onFaceSelected(bean: BeatuyFaceBean)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let{
            // Falls back to "BaseFragment" when the argument key is absent.
            showTag = it.getString("fragment_intent_put_show_tag","BaseFragment")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu_beauty_select_face, container, false)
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
        // Each handler ignores the clicked view and passes its fixed id with notify set to true.
        tv_feature_standard.setOnClickListener   { onStandardClick(it)   }
        tv_feature_rounded.setOnClickListener    { onRoundedClick(it)    }
        tv_feature_square.setOnClickListener     { onSquareClick(it)     }
        tv_feature_long.setOnClickListener       { onLongClick(it)       }
        tv_feature_short.setOnClickListener      { onShortClick(it)      }
    }

    override fun loadData() {
    }

    fun initPresenter(){
        initAll()
    }

    private fun onStandardClick(view: View){
        updateSelection(DEFAULT_TAB_ID,true)
    }

    private fun onRoundedClick(view: View){
        updateSelection(50001002,true)
    }
    private fun onSquareClick(view: View){
        updateSelection(50001003,true)
    }
    private fun onLongClick(view: View){
        updateSelection(50001004,true)
    }
    private fun onShortClick(view: View){
        updateSelection(50001005,true)
    }

    private fun updateSelection(id:Int,needNotify:Boolean){
        // Each of the five checks runs on its own. When the id matches, exactly one tab is
        // highlighted and notified. When it matches none, for example 0, all five are greyed and
        // nothing is notified.
        if (id==50001001){
            tv_feature_standard.setIconColor(resources.getColorStateList(R.color.video_edit_point_color))
            notifySelected(id,needNotify)
        }else{
            tv_feature_standard.setIconColor(resources.getColorStateList(R.color.sb__text_color))
        }
        if (id==50001002){
            tv_feature_rounded.setIconColor(resources.getColorStateList(R.color.video_edit_point_color))
            notifySelected(id,needNotify)
        }else{
            tv_feature_rounded.setIconColor(resources.getColorStateList(R.color.sb__text_color))
        }
        if (id==50001003){
            tv_feature_square.setIconColor(resources.getColorStateList(R.color.video_edit_point_color))
            notifySelected(id,needNotify)
        }else{
            tv_feature_square.setIconColor(resources.getColorStateList(R.color.sb__text_color))
        }
        if (id==50001004){
            tv_feature_long.setIconColor(resources.getColorStateList(R.color.video_edit_point_color))
            notifySelected(id,needNotify)
        }else{
            tv_feature_long.setIconColor(resources.getColorStateList(R.color.sb__text_color))
        }
        if (id==50001005){
            tv_feature_short.setIconColor(resources.getColorStateList(R.color.video_edit_point_color))
            notifySelected(id,needNotify)
        }else{
            tv_feature_short.setIconColor(resources.getColorStateList(R.color.sb__text_color))
        }
    }

    private fun notifySelected(id: Int, notify:Boolean){
        selectedId = id
        val faces = BeatuyMaterial.getInstance()?.faces
        // This is null when the material singleton or its faces are null or hold no entry for the
        // id; the !! below then throws NullPointerException.
        val faceBean = faces?.get(id)
        if(notify){
            // Tab analytics are sent only for user taps; selectTab passes false.
            reportFaceTab(faceBean!!)
        }
        listener.onFaceSelected(faceBean!!)
    }

    fun reportFaceTab(faceBean:BeatuyFaceBean){
        // Reports the face's Chinese name under the "分类" key.
        EventReporter.onEvent("sp_face_tab","分类",faceBean.faceCnName)
    }

    fun selectTab(id: Int){
        // For example, selectTab(50001003) highlights the square tab, greys the other four and
        // calls the listener with that face's bean, but sends no event.
        updateSelection(id,false)
    }

    fun setOnBeautySelectorListener(onBeautySelectorListener: OnFaceSelectedListener){
        listener = onBeautySelectorListener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
