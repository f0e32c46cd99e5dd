/*
 * Shows a horizontal list of face-reshaping categories and reports the chosen category id to an
 * OnBeautySelectListener. The entity list is filled lazily by the public methods or by
 * getBeautyEntities. Each selection path sets isSelect on the entities, calls notifyDataSetChanged
 * and scrolls the list. setListener must run before a click, selectDefault or a matching
 * syncSelection, because the listener is lateinit and reading it while unset throws. Methods that
 * touch rv_item need the view to exist.
 */
package video.beauty

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.fragment.BaseFragment
import app.fragment.Initializable
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.meitupic.modularembellish.CenterLayoutManager
import com.renvozo.meitupic.meltenor.core.entities.VideoEditBeautyEntity
import com.renvozo.util.RecyclerCenterHelper
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoBeauty
import kotlinx.android.synthetic.main.fragment_menu_beauty_select_other.*

class BeautyOtherFragment : BaseFragment(), Initializable {
    companion object {

        /**
         * The show tag is stored in the arguments bundle under a fixed key, so it is kept when the
         * fragment is recreated from its arguments.
         */
        fun newInstance(showTAG: String): BeautyOtherFragment {
            val bundle = Bundle()
            bundle.putString("fragment_intent_put_show_tag", showTAG)
            val fragment = BeautyOtherFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var listener: OnBeautySelectListener
    private val entities = ArrayList<VideoEditBeautyEntity>()
    // Item clicks and selectDefault change this; syncSelection leaves it as it is.
    private var selectedPosition: Int = 0
    private var adapter: BeautyItemAdapter? = null
    private var layoutManager: CenterLayoutManager? = null
    private var snapHelper: RecyclerCenterHelper? = null

    /**
     * 初始化美颜对象数据：包含add删除
     */
    private fun initEntities() {
        // Clearing first lets repeated calls rebuild the list without duplicates; the add order
        // sets adapter positions, so the first entry is the one selectDefault marks.
        entities.clear()
        entities.add(VideoEditBeautyEntity(4098, resources.getString(R.string.icon_feature_small_face), resources.getString(R.string.meitu_video_beauty_other_small_face), true, false, 0))
        entities.add(VideoEditBeautyEntity(4097, resources.getString(R.string.icon_cosmesis_enlarge), resources.getString(R.string.meitu_video_beauty_other_cosmesis_enlarge), false, false, 0))
        entities.add(VideoEditBeautyEntity(4111, resources.getString(R.string.icon_feature_narrow_face), resources.getString(R.string.meitu_video_beauty_other_narrow_face), false, false, 0))
        entities.add(VideoEditBeautyEntity(4113, resources.getString(R.string.icon_feature_short_face), resources.getString(R.string.meitu_video_beauty_other_short_face), false, false, 0))
        entities.add(VideoEditBeautyEntity(4100, resources.getString(R.string.icon_beautify_reshape_nose), resources.getString(R.string.meitu_video_beauty_other_reshape_nose), false, false, 0))
        entities.add(VideoEditBeautyEntity(4099, resources.getString(R.string.icon_feature_face_chin), resources.getString(R.string.meitu_video_beauty_other_face_chin), false, false, 0))
        entities.add(VideoEditBeautyEntity(4101, resources.getString(R.string.icon_beautify_reshape_lip), resources.getString(R.string.meitu_video_beauty_other_reshape_lip), false, false, 0))
        entities.add(VideoEditBeautyEntity(4114, resources.getString(R.string.icon_forehead_normal), resources.getString(R.string.meitu_video_beauty_other_forehead_norma), false, false, 0))
        entities.add(VideoEditBeautyEntity(4112, resources.getString(R.string.icon_feature_face_Sacrum), resources.getString(R.string.meitu_video_beauty_other_face_Sacrum), false, false, 0))
    }

    override fun initData() {
        rv_item.setItemViewCacheSize(1)
        // Turning off change animations keeps the notifyDataSetChanged after each selection from
        // cross-fading the items.
        if (rv_item.itemAnimator is SimpleItemAnimator) {
            (rv_item.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
        layoutManager = CenterLayoutManager(context)
        layoutManager?.orientation = RecyclerView.HORIZONTAL
        layoutManager?.setSmoothScrollSpeed(500f)
        rv_item.layoutManager = layoutManager
        adapter = BeautyItemAdapter(context, entities, object : BeautyItemAdapter.OnBeautyClickListener {
            override fun onItemClick(position: Int, model: VideoEditBeautyEntity) {
                // Flags are set before the redraw so the adapter draws the new selection, and the
                // listener gets the id of the tapped model.
                markSelected(position)
                adapter?.notifyDataSetChanged()
                listener.onBeautySelected(model.beautyId)
                EventReporter.onEvent("sp_partface_tab", "分类", entities[position].beautyName)
                layoutManager?.smoothScrollToPosition(rv_item, null, position)
            }
        })
        rv_item.adapter = adapter
        snapHelper = RecyclerCenterHelper()
        snapHelper?.attachTo(rv_item)
    }

    override fun bindListener() {
    }

    override fun initView() {

    }

    override fun loadData() {
        // selectDefault does nothing while selectedPosition still holds its initial 0.
        selectDefault()
    }


    /**
     * 获取美颜分类数据
     */
    fun getBeautyEntities(): List<VideoEditBeautyEntity> {
        // Lazy fill keeps callers that run before initData from getting an empty list; the
        // returned list is the fragment's own mutable list, not a copy.
        if (entities.size == 0) {
            initEntities()
        }
        return entities
    }


    /**
     * 设置选择监听器
     */
    fun setListener(onBeautySelectorListener: OnBeautySelectListener) {
        listener = onBeautySelectorListener
    }

    private fun markSelected(position: Int) {
        // Clearing every flag first leaves at most one entry selected; a position outside 0 until
        // entities.size throws only at the last step, after all flags are cleared and
        // selectedPosition has moved.
        for (item in entities) {
            item.isSelect = false
        }
        selectedPosition = position
        entities[position].isSelect = true
    }

    /**
     * 选中位置0
     */
    fun selectDefault() {
        // The early return holds right after creation and after a click on the first item, so then
        // there is no listener call or scroll; from position 3 the method clears the flags, marks
        // item 0 and reports its id.
        if (selectedPosition == 0) {
            return
        }
        if (entities.size == 0) {
            initEntities()
        }
        markSelected(0)
        adapter?.notifyDataSetChanged()
        listener.onBeautySelected(entities[0].beautyId)
        rv_item.smoothScrollToPosition(0)
    }

    /**
     * 选中美颜分类位置
     */
    fun syncSelection(otherBeatuy: VideoBeauty.BeautyData) {
        if (entities.size == 0) {
            initEntities()
        }
        var isSelect: Boolean
        // The match is made by id, not by position: with id 4097 the second entry is marked,
        // scrolled to and reported, while an unknown id clears every flag and reports nothing.
        for (i in 0 until entities.size) {
            val entity = entities[i]
            isSelect = entity.beautyId == otherBeatuy.id
            entity.isSelect = isSelect

            if (isSelect) {
                rv_item.smoothScrollToPosition(i)
                listener.onBeautySelected(entity.beautyId)
            }
        }
        adapter?.notifyDataSetChanged()
    }


    /**
     * 更新所有美颜分类数据是否编辑状态
     */
    fun updateAllEditStates(otherBeatuy: VideoBeauty) {
        if (entities.size == 0) {
            initEntities()
        }

        for (i in 0 until entities.size) {
            val entity = entities[i]
            // isEdit is written only when the returned data carries this entry's id, otherwise the
            // old flag stays; it becomes true when value differs from defaul, e.g. value 0.4
            // against defaul 0.0.
            val data = VideoBeauty.getBeautyData(otherBeatuy, entity.beautyId)
            if (entity.beautyId == data.id) {
                entity.isEdit = data.value != data.defaul
            }
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * 更新分类数据是否编辑状态
     */
    fun updateEditState(otherBeatuy: VideoBeauty.BeautyData) {
        // There is no lazy fill here, so on an empty list nothing is marked, though the adapter is
        // still notified.
        for (i in 0 until entities.size) {
            val entity = entities[i]
            if (entity.beautyId == otherBeatuy.id) {
                entity.isEdit = otherBeatuy.value != otherBeatuy.defaul
            }
        }
        adapter?.notifyDataSetChanged()
    }


    /***
     * 美颜选择回调
     */
    interface OnBeautySelectListener {
        /**
         * 美颜选择
         */
        fun onBeautySelected(beautyId: Int)

    }


    override fun onDetach() {
        // The snap helper attached in initData is released here, before the base class handles the
        // detach.
        snapHelper?.detach()
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_beauty_select_other, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAll()
    }

    /**
     * 事件埋点
     */
    fun trackBeautyEvent(beautyData: VideoBeauty.BeautyData) {
        // Reports one event for each entry whose id matches; the ids in initEntities are distinct,
        // so at most one event is sent, and none for an unknown id.
        for (entity in entities) {
            if (entity.beautyId == beautyData.id) {
                EventReporter.onEvent("sp_partface_tab", "分类", entity.beautyName)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
