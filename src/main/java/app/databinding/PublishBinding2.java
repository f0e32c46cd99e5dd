/*
 * Binds a publish-screen layout to two view models: a PublishEventListener that receives clicks,
 * focus changes and text-change callbacks, and a PublishViewModelApi whose LiveData values for
 * title, text, location and loading state drive the views. Setters and LiveData observers only set
 * bits in mDirtyFlags and request a rebind. executeBindings later takes and clears those bits,
 * reruns only the blocks whose masks match, and pushes the results into the views. Two inverse
 * listeners copy edited text from the two EditTextViews back into the view model's title and text
 * LiveData. Any inflated view-stub bindings are run at the end of each pass.
 */
package app.databinding;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewStubProxy;
import androidx.databinding.adapters.ImageViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.renvozo.community.bean.LocationBean;
import com.renvozo.community.ui.publish.viewmodel.PublishEventListener;
import com.renvozo.community.ui.publish.viewmodel.PublishViewModelApi;
import com.renvozo.mtcommunity.R;
import community2.ItemTypes;

/**
 * Dirty bits: 0x1 loading state, 0x2 title, 0x4 location, 0x8 text (the four LiveData fields),
 * 0x10 publish view model, 0x20 topic view model, 0x40 invalidate-all. Bits from 0x80 up are
 * derived only inside executeBindings; 0x80 marks a non-null location.
 */
public class PublishBinding2 extends PublishBinding  {

    /**
     * No included layouts, so mapBindings only resolves tagged views and the ids in sViewsWithIds.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {

        // Maps each view id to its slot in the bindings array. Slots 10 to 26 are found by id, and
        // slots 0 to 9 are the tagged views that the constructor later clears with setTag(null).
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.publish_emoji_layout, 10);
        sViewsWithIds.put(R.id.publish_media_content, 11);
        sViewsWithIds.put(R.id.video_stub, 12);
        sViewsWithIds.put(R.id.images_stub, 13);
        sViewsWithIds.put(R.id.publish_title_can_input_count, 14);
        sViewsWithIds.put(R.id.publish_desc_sv, 15);
        sViewsWithIds.put(R.id.publish_desc_text_count_tv, 16);
        sViewsWithIds.put(R.id.view2, 17);
        sViewsWithIds.put(R.id.view3, 18);
        sViewsWithIds.put(R.id.publish_location_rv, 19);
        sViewsWithIds.put(R.id.view4, 20);
        sViewsWithIds.put(R.id.publish_music_tv, 21);
        sViewsWithIds.put(R.id.publish_guide_stub, 22);
        sViewsWithIds.put(R.id.v_emoji_layout_divider, 23);
        sViewsWithIds.put(R.id.rl_keyboard_toolbar, 24);
        sViewsWithIds.put(R.id.iv_toolbar_face, 25);
        sViewsWithIds.put(R.id.state_prompt, 26);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    // listeners
    private PublishBinding2.PublishClickListener publishClickListener;
    /**
     * Like the other listener fields here, it is created on the first pass with a non-null publish
     * view model and reused on later passes. setHandler only swaps the target.
     */
    private PublishBinding2.TitleTextWatcher titleTextListener;
    private PublishBinding2.AtClickListener atClickListener;
    private PublishBinding2.FocusChangeListener focusChangeListener;
    private PublishBinding2.LocationClickListener locationClickListener;
    private PublishBinding2.ContentTextWatcher contentTextListener;
    private PublishBinding2.TopicClickListener topicClickListener;
    private PublishBinding2.EmojiClickListener emojiClickListener;
    private PublishBinding2.BackClickListener backClickListener;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener contentEditandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // This listener is attached to titleEdit in executeBindings. It reads titleEdit's current
        // text and stores it in getText(), the same LiveData whose value is shown in titleEdit.
        @Override
        public void onChange() {
            // Inverse of mTopicViewModel.text
            String titleEditTextString = TextViewBindingAdapter.getTextString(titleEdit);
            // topicViewModel
            PublishViewModelApi topicViewModel = mTopicViewModel;

            // If either the view model or its LiveData is null, the edit is dropped and nothing is
            // written back.
            if (topicViewModel != null) {
                // topicViewModel.text
                MutableLiveData<String> topicViewModelText = topicViewModel.getText();
                if (topicViewModelText != null) {
                    topicViewModelText.setValue(titleEditTextString);
                }
            }
        }
    };
    /**
     * This listener is attached to contentEdit. It copies contentEdit's text into getTitle(),
     * which is the LiveData shown in contentEdit.
     */
    private androidx.databinding.InverseBindingListener titleEditandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of mTopicViewModel.title
            String titleEdittitleEditTextString1 = TextViewBindingAdapter.getTextString(contentEdit);
            // topicViewModel
            PublishViewModelApi topicViewModel = mTopicViewModel;

            if (topicViewModel != null) {
                // topicViewModel.title
                MutableLiveData<String> topicViewModelTitle = topicViewModel.getTitle();
                if (topicViewModelTitle != null) {
                    topicViewModelTitle.setValue(titleEdittitleEditTextString1);
                }
            }
        }
    };
    // 状态
    private long mDirtyFlags = -1L;

    /**
     * Sets bit 0x10, so the next pass rebuilds only the listener block (mask 0x50) and the
     * LiveData reads are left alone.
     */
    @Override
    public void setPublishViewModel(@Nullable PublishEventListener PublishViewModel) {
        this.mPublishViewModel = PublishViewModel;
        // The lock guards mDirtyFlags, which setters, LiveData callbacks and executeBindings all
        // touch.
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(ItemTypes.publishViewModel);
        super.requestRebind();
    }

    /**
     * Sets bit 0x20. Every LiveData mask (0x61, 0x62, 0x64, 0x68, 0x60) includes it, so the next
     * pass re-reads all values from the new model and re-registers the observers.
     */
    @Override
    public void setTopicViewModel(@Nullable PublishViewModelApi TopicViewModel) {
        this.mTopicViewModel = TopicViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(ItemTypes.topicViewModel);
        super.requestRebind();
    }

    /**
     * Looks up all 27 views once, then hands them to the private constructor.
     */
    public PublishBinding2(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 27 is the size of the slot array: indices 0 to 26, matching the highest index in
        // sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }
    private PublishBinding2(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the count of observed local fields. It matches LiveData registration ids 0 to 3
        // used in executeBindings and onFieldChange.
        super(bindingComponent, root, 4
                , (android.widget.FrameLayout) bindings[8]
                , (android.widget.FrameLayout) bindings[9]
                , new ViewStubProxy((ViewStub) bindings[13])
                , (androidx.appcompat.widget.AppCompatCheckedTextView) bindings[25]
                , (android.widget.ImageView) bindings[1]
                , (com.renvozo.library.uxkit.widget.EditTextView) bindings[4]
                , (android.widget.ScrollView) bindings[15]
                , (android.widget.TextView) bindings[16]
                , (android.view.View) bindings[10]
                , new ViewStubProxy((ViewStub) bindings[22])
                , (androidx.recyclerview.widget.RecyclerView) bindings[19]
                , (android.widget.TextView) bindings[6]
                , (android.widget.FrameLayout) bindings[11]
                , (android.widget.TextView) bindings[21]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[14]
                , (com.renvozo.library.uxkit.widget.EditTextView) bindings[3]
                , (android.widget.LinearLayout) bindings[7]
                , (android.widget.TextView) bindings[5]
                , (android.widget.LinearLayout) bindings[24]
                , (android.widget.TextView) bindings[26]
                , (android.view.View) bindings[23]
                , new ViewStubProxy((ViewStub) bindings[12])
                , (android.view.View) bindings[17]
                , (android.view.View) bindings[18]
                , (android.view.View) bindings[20]
        );
        // Clears the tags used to locate the views during mapBindings, so they no longer sit on
        // the views.
        this.leftContainer.setTag(null);
        this.rightContainer.setTag(null);
        // Links the stub proxy to this binding, so that once the stub is inflated its binding can
        // be driven from executeBindings.
        this.stubBottom.setContainingBinding(this);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.coverImage.setTag(null);
        this.titleEdit.setTag(null);
        this.stubTopic.setContainingBinding(this);
        this.hintText.setTag(null);
        this.submitText.setTag(null);
        this.contentEdit.setTag(null);
        this.toolbarLayout.setTag(null);
        this.locationText.setTag(null);
        this.stubPreview.setContainingBinding(this);
        setRootTag(root);
        // Schedules a first full pass so every view gets its initial state.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // This is plain assignment, not OR, so the initial -1L is replaced by the single bit
            // 0x40. Every mask tested in executeBindings contains that bit.
            mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means some block still has to run.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for ids other than the two view models. A value of the wrong type fails
        // with a ClassCastException at the cast.
        boolean variableSet = true;
        if (ItemTypes.publishViewModel == variableId) {
            setPublishViewModel((PublishEventListener) variable);
        }
        else if (ItemTypes.topicViewModel == variableId) {
            setTopicViewModel((PublishViewModelApi) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field id is the registration id passed to updateLiveDataRegistration. For
        // example, 2 is the location LiveData and marks bit 0x4. Unknown ids return false and
        // trigger no rebind.
        switch (localFieldId) {
            case 0 :
                return onBooleanChanged((MutableLiveData<Boolean>) object, fieldId);
            case 1 :
                return onTitleTextChanged((MutableLiveData<String>) object, fieldId);
            case 2 :
                return onLocationChanged((MutableLiveData<LocationBean>) object, fieldId);
            case 3 :
                return onContentTextChanged((MutableLiveData<String>) object, fieldId);
        }
        return false;
    }
    private boolean onBooleanChanged(MutableLiveData<Boolean> TopicViewModelBoolean, int fieldId) {
        // Only a change reported with ItemTypes.none sets the bit. Returning true tells the base
        // class to schedule a rebind.
        if (fieldId == ItemTypes.none) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onTitleTextChanged(MutableLiveData<String> TopicViewModelText, int fieldId) {
        if (fieldId == ItemTypes.none) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onLocationChanged(MutableLiveData<LocationBean> topicViewModelLocation, int fieldId) {
        if (fieldId == ItemTypes.none) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onContentTextChanged(MutableLiveData<String> TopicViewModelText, int fieldId) {
        if (fieldId == ItemTypes.none) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Takes a snapshot of the flags and clears them under the lock, so a change that arrives
        // while this pass runs is kept for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // field variables
        Drawable topicViewModelIsVideoPublishJavaLangObjectNullDrawableCoverImageAndroidAttrDrawableToolbarBtnCloseBlackSelectorCoverImageAndroidAttrDrawableToolbarBtnBackBlackSelector = null;
        int topicViewModelLoadingStateUnboxedViewVISIBLEViewGONE = 0;
        // variable
        PublishViewModelApi TopicViewModel = mTopicViewModel;
        java.lang.String topicViewModelText = null;
        java.lang.String topicViewModelTitleValue = null;
        com.renvozo.community.bean.LocationBean topicViewModelLocation = null;
        // read topicViewModel.location.getValue() == null
        boolean topicViewModelLocationIsNull = false;
        // variable
        PublishEventListener PublishViewModel = mPublishViewModel;
        boolean topicViewModelIsVideoPublish = false;
        boolean topicViewModelLoadingStateUnboxed = false;
        java.lang.String topicViewModelLocationToString = null;
        PublishBinding2.LocationClickListener publishViewModelOnClickLocationEntryAndroidViewViewJavaLangObjectPublishViewModel = null;
        PublishBinding2.TopicClickListener publishViewModelOnClickTopicEntryAndroidViewViewJavaLangObjectPublishViewModel = null;
        PublishBinding2.BackClickListener publishViewModelOnClickBackBtnAndroidViewViewJavaLangObjectPublishViewModel = null;
        PublishBinding2.TitleTextWatcher publishViewModelOnTextChanged2CharSequenceInt0Int0Int0JavaLangObjectPublishViewModel = null;
        PublishBinding2.EmojiClickListener publishViewModelOnClickToolBarEmojiIconAndroidViewViewJavaLangObjectPublishViewModel = null;
        PublishBinding2.FocusChangeListener publishViewModelOnCheckedChangedAndroidViewViewBooleanFalseJavaLangObjectPublishViewModel = null;
        PublishBinding2.PublishClickListener publishViewModelOnClickPublishBtnAndroidViewViewJavaLangObjectPublishViewModel = null;
        PublishBinding2.ContentTextWatcher publishViewModelOnTextChanged2CharSequenceInt0Int0Int0JavaLangObjectPublishViewModel1 = null;
        PublishBinding2.AtClickListener publishViewModelOnClickToolBarAtIconAndroidViewViewJavaLangObjectPublishViewModel = null;


        // Runs for invalidate-all or a new publish view model. For example, 0x40 & 0x50 and 0x10 &
        // 0x50 are both non-zero, but 0x20 & 0x50 is zero.
        if ((dirtyFlags & 0x50L) != 0) {
            // With a null publish view model every listener local stays null, so the later setters
            // remove the existing listeners from the views.
            if (PublishViewModel != null) {
                // read publishViewModel.onClickLocationEntry(android.view.View)
                publishViewModelOnClickLocationEntryAndroidViewViewJavaLangObjectPublishViewModel = (((locationClickListener == null) ? (locationClickListener = new PublishBinding2.LocationClickListener()) : locationClickListener).setHandler(PublishViewModel));
                // read publishViewModel.onClickTopicEntry(android.view.View)
                publishViewModelOnClickTopicEntryAndroidViewViewJavaLangObjectPublishViewModel = (((topicClickListener == null) ? (topicClickListener = new PublishBinding2.TopicClickListener()) : topicClickListener).setHandler(PublishViewModel));
                // read publishViewModel.onClickBackBtn(android.view.View)
                publishViewModelOnClickBackBtnAndroidViewViewJavaLangObjectPublishViewModel = (((backClickListener == null) ? (backClickListener = new PublishBinding2.BackClickListener()) : backClickListener).setHandler(PublishViewModel));
                // read publishViewModel::beforeTextChanged
                publishViewModelOnTextChanged2CharSequenceInt0Int0Int0JavaLangObjectPublishViewModel = (((titleTextListener == null) ? (titleTextListener = new PublishBinding2.TitleTextWatcher()) : titleTextListener).setHandler(PublishViewModel));
                // read publishViewModel.onClickToolBarEmojiIcon(android.view.View)
                publishViewModelOnClickToolBarEmojiIconAndroidViewViewJavaLangObjectPublishViewModel = (((emojiClickListener == null) ? (emojiClickListener = new PublishBinding2.EmojiClickListener()) : emojiClickListener).setHandler(PublishViewModel));
                // read publishViewModel.onCheckedChanged(android.view.View,boolean)
                publishViewModelOnCheckedChangedAndroidViewViewBooleanFalseJavaLangObjectPublishViewModel = (((focusChangeListener == null) ? (focusChangeListener = new PublishBinding2.FocusChangeListener()) : focusChangeListener).setHandler(PublishViewModel));
                // read publishViewModel.onClickPublishBtn(android.view.View)
                publishViewModelOnClickPublishBtnAndroidViewViewJavaLangObjectPublishViewModel = (((publishClickListener == null) ? (publishClickListener = new PublishBinding2.PublishClickListener()) : publishClickListener).setHandler(PublishViewModel));
                // read publishViewModel::onTextChanged2
                publishViewModelOnTextChanged2CharSequenceInt0Int0Int0JavaLangObjectPublishViewModel1 = (((contentTextListener == null) ? (contentTextListener = new PublishBinding2.ContentTextWatcher()) : contentTextListener).setHandler(PublishViewModel));
                // read publishViewModel.onClickToolBarAtIcon(android.view.View)
                publishViewModelOnClickToolBarAtIconAndroidViewViewJavaLangObjectPublishViewModel = (((atClickListener == null) ? (atClickListener = new PublishBinding2.AtClickListener()) : atClickListener).setHandler(PublishViewModel));
            }
        }
        // 0x6f covers the four LiveData bits plus 0x20 and 0x40. A location change alone (0x4)
        // enters here but only runs the 0x64 block.
        if ((dirtyFlags & 0x6fL) != 0) {


            if ((dirtyFlags & 0x61L) != 0) {

                // read topicViewModel.loadingState
                LiveData<Boolean> topicViewModelLoadingState = null;
                // A null topic view model leaves the LiveData null. Registering null then drops
                // any earlier observer for slot 0.
                if (TopicViewModel != null) {
                    topicViewModelLoadingState = TopicViewModel.getLoadingState();
                }
                updateLiveDataRegistration(0, topicViewModelLoadingState);

                // read safeUnbox(topicViewModel.loadingState.getValue())
                topicViewModelLoadingStateUnboxed = ViewDataBinding.safeUnbox(topicViewModelLoadingState != null ? topicViewModelLoadingState.getValue() : null);
                if((dirtyFlags & 0x61L) != 0) {
                    if(topicViewModelLoadingStateUnboxed) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }

                // read safeUnbox(topicViewModel.loadingState.getValue()) ? View.VISIBLE : View.GONE
                topicViewModelLoadingStateUnboxedViewVISIBLEViewGONE = ((topicViewModelLoadingStateUnboxed) ? (View.VISIBLE) : (View.GONE));
            }
            if ((dirtyFlags & 0x62L) != 0) {

                // read topicViewModel.title
                MutableLiveData<String> topicViewModelTitle = null;
                if (TopicViewModel != null) {
                    topicViewModelTitle = TopicViewModel.getTitle();
                }
                // Registration makes later title changes call onTitleTextChanged, which sets 0x2
                // for the next pass.
                updateLiveDataRegistration(1, topicViewModelTitle);

                if (topicViewModelTitle != null) {
                    // read topicViewModel.title.getValue()
                    topicViewModelTitleValue = topicViewModelTitle.getValue();
                }
            }
            if ((dirtyFlags & 0x64L) != 0) {

                // read topicViewModel.location
                LiveData<LocationBean> mTopicViewModelLocation = null;
                if (TopicViewModel != null) {
                    mTopicViewModelLocation = TopicViewModel.getLocation();
                }
                updateLiveDataRegistration(2, mTopicViewModelLocation);

                if (mTopicViewModelLocation != null) {
                    // read topicViewModel.location.getValue()
                    topicViewModelLocation = mTopicViewModelLocation.getValue();
                }

                // A null location selects the hint string resource. Otherwise bit 0x80 is set so
                // the location's toString is used below.
                topicViewModelLocationIsNull = (topicViewModelLocation) == (null);
                if((dirtyFlags & 0x64L) != 0) {
                    if(topicViewModelLocationIsNull) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
            }
            if ((dirtyFlags & 0x68L) != 0) {

                // read topicViewModel.text
                MutableLiveData<String> topicViewModelText2 = null;
                if (TopicViewModel != null) {
                    topicViewModelText2 = TopicViewModel.getText();
                }
                updateLiveDataRegistration(3, topicViewModelText2);

                if (topicViewModelText2 != null) {
                    // read topicViewModel.text.getValue()
                    topicViewModelText = topicViewModelText2.getValue();
                }
            }
            // isVideoPublish is a plain method, not LiveData, so it is only re-read on
            // invalidate-all or when the topic view model is replaced.
            if ((dirtyFlags & 0x60L) != 0) {

                if (TopicViewModel != null) {
                    // read topicViewModel.isVideoPublish()
                    topicViewModelIsVideoPublish = TopicViewModel.isVideoPublish();
                }
                if((dirtyFlags & 0x60L) != 0) {
                    if(topicViewModelIsVideoPublish) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }

                // read topicViewModel.isVideoPublish() ? @drawable/uxkit_widget__toolbar_btn_close_black_selector : @drawable/uxkit_widget__toolbar_btn_back_black_selector
                topicViewModelIsVideoPublishJavaLangObjectNullDrawableCoverImageAndroidAttrDrawableToolbarBtnCloseBlackSelectorCoverImageAndroidAttrDrawableToolbarBtnBackBlackSelector = AppCompatResources.getDrawable(coverImage.getContext(), ((topicViewModelIsVideoPublish) ? (R.drawable.uxkit_widget__toolbar_btn_close_black_selector) : (R.drawable.uxkit_widget__toolbar_btn_back_black_selector)));
            }
        }
        // 0x80 is only set in this pass when a non-null location was read, so toString is never
        // called on null.
        if (((dirtyFlags & 0x80L) != 0) && (topicViewModelLocation != null)) {
            // read topicViewModel.location.getValue().toString()
            topicViewModelLocationToString = topicViewModelLocation.toString();
        }
        // Example: with location null and bit 0x4 set, the hint text becomes the
        // publish-your-location string. When 0x64 is clear the value is null, but then the text
        // setter below does not run either.
        if ((dirtyFlags & 0x64L) != 0) {
            if (topicViewModelLocationIsNull) {
                // read topicViewModel.location.getValue() == null ? @string/meitu_community_publish_your_location : topicViewModel.location.getValue().toString()
                topicViewModelLocationToString = hintText.getResources().getString(R.string.meitu_community_publish_your_location);
            }
        }
        else {
            topicViewModelLocationToString = null;
        }
        // batch finished
        if ((dirtyFlags & 0x50L) != 0) {
            // api target 1

            this.leftContainer.setOnClickListener(publishViewModelOnClickToolBarAtIconAndroidViewViewJavaLangObjectPublishViewModel);
            this.rightContainer.setOnClickListener(publishViewModelOnClickToolBarEmojiIconAndroidViewViewJavaLangObjectPublishViewModel);
            this.coverImage.setOnClickListener(publishViewModelOnClickBackBtnAndroidViewViewJavaLangObjectPublishViewModel);
            // titleEdit gets the ContentTextWatcher, which calls onTextChanged2, along with the
            // inverse listener that writes to getText().
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.titleEdit, null, publishViewModelOnTextChanged2CharSequenceInt0Int0Int0JavaLangObjectPublishViewModel1, null, contentEditandroidTextAttrChanged);
            this.hintText.setOnClickListener(publishViewModelOnClickLocationEntryAndroidViewViewJavaLangObjectPublishViewModel);
            this.submitText.setOnClickListener(publishViewModelOnClickPublishBtnAndroidViewViewJavaLangObjectPublishViewModel);
            this.contentEdit.setOnFocusChangeListener(publishViewModelOnCheckedChangedAndroidViewViewBooleanFalseJavaLangObjectPublishViewModel);
            // contentEdit gets the TitleTextWatcher, which calls beforeTextChanged, along with the
            // inverse listener that writes to getTitle().
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.contentEdit, null, publishViewModelOnTextChanged2CharSequenceInt0Int0Int0JavaLangObjectPublishViewModel, null, titleEditandroidTextAttrChanged);
            this.locationText.setOnClickListener(publishViewModelOnClickTopicEntryAndroidViewViewJavaLangObjectPublishViewModel);
        }
        // Applies the drawable computed in the 0x60 block. Both use the same mask, so the value is
        // always fresh when applied.
        if ((dirtyFlags & 0x60L) != 0) {
            // api target 1

            ImageViewBindingAdapter.setImageDrawable(this.coverImage, topicViewModelIsVideoPublishJavaLangObjectNullDrawableCoverImageAndroidAttrDrawableToolbarBtnCloseBlackSelectorCoverImageAndroidAttrDrawableToolbarBtnBackBlackSelector);
        }
        if ((dirtyFlags & 0x68L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.titleEdit, topicViewModelText);
        }
        if ((dirtyFlags & 0x64L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.hintText, topicViewModelLocationToString);
        }
        if ((dirtyFlags & 0x62L) != 0) {
            // api target 1

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.contentEdit, topicViewModelTitleValue);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            // api target 1

            this.toolbarLayout.setVisibility(topicViewModelLoadingStateUnboxedViewVISIBLEViewGONE);
        }
        // batch finished
        if (stubBottom.getBinding() != null) {
            // Runs each stub's binding only after it has been inflated. Uninflated stubs return
            // null and are skipped.
            executeBindingsOn(stubBottom.getBinding());
        }
        if (stubTopic.getBinding() != null) {
            executeBindingsOn(stubTopic.getBinding());
        }
        if (stubPreview.getBinding() != null) {
            executeBindingsOn(stubPreview.getBinding());
        }
    }
    // Listener Stub Implementations
    public static class PublishClickListener implements android.view.View.OnClickListener{
        private PublishEventListener value;
        /**
         * Returning null for a null handler lets the caller pass the result straight to a setter
         * and clear the listener. Each wrapper class below follows the same pattern.
         */
        public PublishBinding2.PublishClickListener setHandler(PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClickPublishBtn(arg0);
        }
    }
    public static class TitleTextWatcher implements androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged{
        private PublishEventListener value;
        public PublishBinding2.TitleTextWatcher setHandler(PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // The text-changed callback is forwarded to the handler's beforeTextChanged with the
            // same four arguments.
            this.value.beforeTextChanged(arg0, arg1, arg2, arg3);
        }
    }
    public static class AtClickListener implements android.view.View.OnClickListener{
        private PublishEventListener value;
        public PublishBinding2.AtClickListener setHandler(PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClickToolBarAtIcon(arg0);
        }
    }
    public static class FocusChangeListener implements android.view.View.OnFocusChangeListener{
        private PublishEventListener value;
        public PublishBinding2.FocusChangeListener setHandler(PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onFocusChange(android.view.View arg0, boolean arg1) {
            // The focus change is forwarded to onCheckedChanged, passing the view and whether it
            // now has focus.
            this.value.onCheckedChanged(arg0, arg1);
        }
    }
    public static class LocationClickListener implements android.view.View.OnClickListener{
        private PublishEventListener value;
        public PublishBinding2.LocationClickListener setHandler(PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClickLocationEntry(arg0);
        }
    }
    public static class ContentTextWatcher implements androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged{
        private PublishEventListener value;
        public PublishBinding2.ContentTextWatcher setHandler(PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            // Forwards every text change of titleEdit to onTextChanged2.
            this.value.onTextChanged2(arg0, arg1, arg2, arg3);
        }
    }
    public static class TopicClickListener implements android.view.View.OnClickListener{
        private PublishEventListener value;
        public PublishBinding2.TopicClickListener setHandler(PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClickTopicEntry(arg0);
        }
    }
    public static class EmojiClickListener implements android.view.View.OnClickListener{
        private PublishEventListener value;
        public PublishBinding2.EmojiClickListener setHandler(PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClickToolBarEmojiIcon(arg0);
        }
    }
    public static class BackClickListener implements android.view.View.OnClickListener{
        private PublishEventListener value;
        public PublishBinding2.BackClickListener setHandler(PublishEventListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.onClickBackBtn(arg0);
        }
    }
}
