/*
 * Shows the logo menu as a horizontal list with a hand-writing entry at position 0 followed by
 * text materials, and passes chosen text entities to the host activity through LogoMenuListener. A
 * click on an item first goes through isClickEnabled, which handles the hand-writing entry itself
 * and otherwise lets the click through to onItemSelected; that method and the selector's
 * applyMaterial both end in applyTextEntity. hasWrittenLogo is shared by click handling, binding
 * and onActivityResult, and it decides whether position 0 shows as selected. categoryIndexMap
 * keeps a new-material count for each category, and that count drives the new-materials indicator.
 * The hand-writing screen and the material center screens are started for results with request
 * codes 1, 238 and 237.
 */
package app.textsticker.logo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.modularembellish.IMGTextActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.HandWrittenActivity;

import app.material.MaterialDataControl;
import app.async.BackgroundExecutor;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.bridge.MelteNorLauncher;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import bm.MaterialClickListener;
import clickutil.RapidActionGuard;
import toast.ToastUtil;
import view.anim.SiblingViewAnimator;
import logo2.LogoHelper;
import logging.Logger2;

import java.util.List;

/**
 * Material selector fragment of the logo menu.
 */
public class LogoMenuSelectorFragment extends BaseMaterialFragment implements View.OnClickListener {
	/**
	 * Set only on a fresh create, by readArguments. When false, findSubCategoryIdFor returns -1
	 * for LOGO_SUIT, so no default material is resolved.
	 */
	private boolean hasInitialSelectedMaterial = false;
	private boolean selectNothingOnInit = false;

	/**
	 * Which fields get filled depends on the view type in onCreateViewHolder: the hand-writing
	 * holder gets only selectedOverlay and the rest stay null, which is why binding checks each
	 * field for null.
	 */
	private class ItemViewHolder extends SelectableViewHolder {
		public ImageView thumbnailView;
		public TextView newBadgeView;
		public View selectedOverlay;
		public CircleProgressBar progressView;
		public View downloadIconView;
		/**
		 * Wraps the download icon and the progress ring so that showOnly displays one of them or
		 * neither.
		 */
		SiblingViewAnimator animator;

		public ItemViewHolder(final View itemView, final View.OnClickListener onClickListener) {
			super(itemView, onClickListener);
		}
	}

	/**
	 * Created for view type 4, with the extra badge that onBindViewHolder shows or hides from
	 * showNewBadge.
	 */
	private class MelteNorViewHolder extends ItemViewHolder {
		public ImageView newMaterialsBadge;

		public MelteNorViewHolder(final View itemView, final View.OnClickListener onClickListener) {
			super(itemView, onClickListener);
		}
	}

	/**
	 * The callback interface this fragment expects the host activity to implement.
	 */
	public interface LogoMenuListener {
		/**
		 * Text sticker has been selected.
		 *
		 * @param fragment The calling fragment.
		 * @param stickerEntity The selected text sticker entity.
		 * @param isHandWriteSelect Identifies it's hand-writing logo.
		 */
		void onTextEntityChosen(Fragment fragment, TextEntity stickerEntity, boolean isHandWriteSelect);

		/**
		 * New materials state changed.
		 *
		 * @param hasNewSubCategories {@code true} indicates new materials, {@code false}
		 * indicates no new materials.
		 */
		void onNewMaterialsStateChanged(boolean hasNewSubCategories);

		/**
		 * Called right after a material center screen is requested from onFooterClick or
		 * onMoreClick, even when the launcher reports failure.
		 */
		void onMelteNorReturned();

	}

	/**
	 * Set in onAttach by casting the host context and cleared in onDetach. Most callers copy it to
	 * a local and check it for null before calling.
	 */
	private LogoMenuListener listener = null;

	/**
	 * Convenience method to create this fragment with appropriate arguments.
	 *
	 * @param initialSubmoduleId the involved sub module id
	 * @param initialCategoryId  the initially selected sub category id
	 * @param openWithJigsaw     whether a material is initially selected
	 * @return The fully created fragment instance.
	 */
	public static LogoMenuSelectorFragment newInstance(final long initialSubmoduleId, final long initialCategoryId, final boolean openWithJigsaw) {
		// Only the has-initial-selected-material flag is read back in this fragment. The
		// auto-apply flag is the inverse of IMGTextActivity.disableAutoApply, and select-nothing
		// is always written as false.
		final LogoMenuSelectorFragment fragment = new LogoMenuSelectorFragment();
		Bundle args = new Bundle();
		args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
		args.putLong("arg_key_initial_selected_subcategory_id", initialCategoryId);
		args.putBoolean("arg_key_has_initial_selected_material", openWithJigsaw);
		args.putLong("long_arg_key_involved_sub_module", initialSubmoduleId);
		args.putBoolean("arg_key_initial_visibility_independent", true);
		args.putBoolean("arg_key_select_nothing_on_init", false);
		args.putBoolean("boolean_arg_key_auto_apply", !IMGTextActivity.disableAutoApply);
		fragment.setArguments(args);
		return fragment;
	}

	private long getCurrentCategoryId() {
		// Falls back to LOGO_SUIT when the selector has no current category, so the intents built
		// from this id always carry a real category id.
		Category category = getMaterialSelector().getCurrentCategory();
		if (category == Category.NON_EXIST) {
			category = Category.LOGO_SUIT;
		}
		return category.getCategoryId();
	}

	/**
	 * Reads the fragment arguments when there is no saved state.
	 *
	 * @param savedInstanceState The saved state after rotate screen.
	 */
	private void readArguments(Bundle savedInstanceState) {
		final Bundle arguments = getArguments();
		// Arguments are read only when there is no saved state. Missing arguments count as true.
		// Example: newInstance(x, y, false) makes this false, and findSubCategoryIdFor then yields
		// -1.
		if (savedInstanceState == null) {
			hasInitialSelectedMaterial = arguments == null || arguments.getBoolean("arg_key_has_initial_selected_material", true);
		}
	}

	private View newMaterialsIndicator;
	/**
	 * Maps a category id to its new-material count. onCreate seeds LOGO_SUIT with 0,
	 * onNewCountChanged stores counts, onMoreClick resets one to 0, and onCreateView and
	 * switchCategory read them to show the indicator.
	 */
	private final LongSparseArray<Integer> categoryIndexMap = new LongSparseArray<>();

	/**
	 * Bind a click listener for drawer button view.
	 *
	 * @param rootView The view hierarchy of this fragment.
	 */
	private void bindDrawerClick(final View rootView) {
		final View drawerContainer = rootView.findViewById(R.id.rl_drawer);
		// The click is handled in onClick, which acts only on the rl_drawer id.
		drawerContainer.setOnClickListener(this);
	}

	private void onSelectedCountChanged(Integer newCount) {
		// A positive count shows the indicator: a count of 3 makes it visible, and 0 makes it
		// invisible.
		setNewMaterialsVisible(newCount > 0);
	}

	/**
	 * Invokes listener to indicate of current has new materials.
	 */
	private void refreshNewMaterialsFlag() {
		// Runs on BackgroundExecutor when onNewCountChanged queues it. It always asks about
		// LOGO_SUIT, whichever category is current, and calls the listener from that background
		// thread.
		final boolean hasNewSubcategories = MaterialDataControl.hasNewSubCategories(Category.LOGO_SUIT.getCategoryId());
		final LogoMenuListener currentListener = listener;
		if (currentListener != null) {
			currentListener.onNewMaterialsStateChanged(hasNewSubcategories);
		}
	}

	@Override
	public void onNewCountChanged(final Category category, int count) {
		// Stores the count for every category, but updates the indicator only when the category is
		// the current one. The view change is posted to the UI thread.
		super.onNewCountChanged(category, count);
		categoryIndexMap.put(category.getCategoryId(), count);
		if (getMaterialSelector().getCurrentCategory().equals(category)) {
			// Reads back the count stored just above, under the current category's id.
			final Integer currentNewCount = categoryIndexMap.get(getMaterialSelector().getCurrentCategory().getCategoryId());
			runOnUiThread(() -> onSelectedCountChanged(currentNewCount));
		}

		// Recomputes the host's new-materials flag off the UI thread after every count change.
		BackgroundExecutor.execute(this::refreshNewMaterialsFlag);
	}

	@Override
	public boolean onCategoryDataChanged(boolean isSub, long parentCategoryId, List<SubCategoryEntity> categories) {
		// Passes the materials of the LOGO_SUIT sub-category to scrollListener. Null entries and
		// other categories are skipped, and super's result is returned unchanged.
		final boolean isNewDataChanged = super.onCategoryDataChanged(isSub, parentCategoryId, categories);

		if (categories != null) {
			for (final SubCategoryEntity sc : categories) {
				if (sc != null && sc.getCategoryId() == Category.LOGO_SUIT.getCategoryId()) {
					final List<MaterialEntity> materialEntities = sc.getMaterials();
					scrollListener.putMaterials(sc.getCategoryId(), materialEntities);
				}
			}
		}

		return isNewDataChanged;
	}

	public boolean applyTextEntity(MaterialEntity materialEntity) {
		// Returns false for null or for anything that is not a TextEntity, so the listener is
		// called only for text entities.
		if (materialEntity == null) {
			return false;
		}
		if (!(materialEntity instanceof TextEntity)) {
			return false;
		}

		final TextEntity textEntity = (TextEntity) materialEntity;
		// Records usage with false here; a click on a text item records it with true in
		// isClickEnabled before selection.
		handleMaterialUsage(textEntity, false);
		// The entity's temporary user option parameters are reset before it goes to the listener,
		// so it is applied without them.
		textEntity.resetUserOptTempParams();
		// notify listener this text entity need be applied
		final LogoMenuListener currentListener = listener;
		if (currentListener != null) {
			currentListener.onTextEntityChosen(LogoMenuSelectorFragment.this, textEntity, false);
		}
		return true;
	}

	/**
	 * True once a hand-written logo has been applied, either from the hand-writing result or by
	 * reapplying LogoHelper's logo. It makes position 0 show as selected and is cleared when a
	 * text material is clicked.
	 */
	private boolean hasWrittenLogo = false;
	/**
	 * Color passed to HandWrittenActivity. It starts as white and is replaced by the activity
	 * result or by setWriteColor.
	 */
	private int writeColor = Color.WHITE;

	public int getWriteColor() {
		return writeColor;
	}

	public void launchHandWriting() {
		EventReporter.onEvent("logowritmake_click");
		Intent intent = new Intent(getHostActivity(), HandWrittenActivity.class);
		intent.putExtra("key_write_color", writeColor);
		// Request code 1 is the one onActivityResult checks for a hand-written logo.
		startActivityForResult(intent, 1);
	}

	@NonNull
	@Override
	public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int defaultCategoryIndex) {
		return new LogoMenuAdapter(subCategoryEntity, defaultCategoryIndex);
	}

	/**
	 * Position 0 is the hand-writing entry, and the text materials follow from position 1, indexed
	 * into getItems() by subtracting getMaterialStart().
	 */
	private class LogoMenuAdapter extends GroupedMaterialAdapter<ItemViewHolder> {
		private boolean showNewBadge = false;
		private View.OnClickListener itemClickListener = new ClickListener() {
			@Override
			public boolean isClickEnabled(final View itemView) {
				// getChildAdapterPosition gives -1 for a view without an adapter position.
				// getItemViewType(-1) returns 3, and the p >= 0 check below then skips the text
				// branch.
				final int p = panelAnimator.materialRecycler.getChildAdapterPosition(itemView);
				if (panelAnimator.materialAdapter.getItemViewType(p) == 14) {
					// When a logo was already written, or LogoHelper has no source bitmap, the
					// hand-writing screen opens to draw anew. Otherwise the existing hand-written
					// logo is reapplied without opening the screen. Both paths return false, so
					// this click never reaches onItemSelected.
					if (hasWrittenLogo || LogoHelper.sourceBitmap == null) {
						launchHandWriting();
					} else {
						listener.onTextEntityChosen(LogoMenuSelectorFragment.this, LogoHelper.createTextEntity(), false);
						hasWrittenLogo = true;
						getMaterialSelector().resetMaterialScroll();
						panelAnimator.materialAdapter.notifyItemChanged(0);
					}
					return false;
				}
				if (p >= 0) {
					if (panelAnimator.materialAdapter.getItemViewType(p) == 3) {
						// Choosing a text material clears the hand-writing mark and rebinds
						// position 0 so its selected overlay hides. Returning true lets the click
						// continue to selection.
						if (hasWrittenLogo) {
							hasWrittenLogo = false;
							panelAnimator.materialAdapter.notifyItemChanged(0);
						}
						final TextEntity te = (TextEntity) panelAnimator.materialAdapter.getItems().get(p - LogoMenuAdapter.this.getMaterialStart());
						handleMaterialUsage(te, true);
					}
				}
				return true;
			}

			@Override
			public void onItemSelected(final View itemView, final int pos, GroupedMaterialAdapter groupedMaterialAdapter, boolean hasInitialSelectedMaterial) {
				if (groupedMaterialAdapter == null) {
					return;
				}

				TextEntity textToDraw = null;
				try {
					textToDraw = (TextEntity) getMaterialSelector().getSelectedMaterial();
				} catch (IndexOutOfBoundsException e) {
					Logger2.error("FragmentLogoMenuSelector", "Get text item index out of bounds.");
					return;
				}

				int itemViewType = groupedMaterialAdapter.getItemViewType(pos);
				if (itemViewType == 3) {
					applyTextEntity(textToDraw);
				}
			}
		};

		public LogoMenuAdapter(final SubCategoryEntity subCategoryEntity,
							   final int defaultCategoryIndex) {
			super(subCategoryEntity, defaultCategoryIndex);
		}

		@Override
		public ItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
			ItemViewHolder holder;
			switch (viewType) {
				// The default branch builds the text-material holder, with thumbnail, badge,
				// overlay, progress ring and animator. Any view type not listed below also gets
				// this layout.
				default: {
					final View view = LayoutInflater.from(parent.getContext()).inflate(
							R.layout.meitu_text__logo_item, parent, false);
					holder = new ItemViewHolder(view, itemClickListener);
					holder.thumbnailView = (ImageView) view.findViewById(R.id.bubble_thumbnail_image);
					holder.newBadgeView = (TextView) view.findViewById(R.id.text_view_new);
					holder.selectedOverlay = view.findViewById(R.id.view_selected);
					holder.progressView = (CircleProgressBar) view.findViewById(R.id.state_overlay);
					// Colors the ring around the download progress. The path type value is passed
					// as is to CircleProgressBar.
					holder.progressView.setSurroundingPathColor(Color.parseColor("#FD4965"));
					holder.progressView.setSurroundingPathType(2);
					holder.downloadIconView = view.findViewById(R.id.download_icon);

					holder.animator = new SiblingViewAnimator(holder.toString());
					holder.animator
							.wrapUi(R.id.download_icon, holder.downloadIconView)
							.wrapUi(R.id.state_overlay, holder.progressView);
					break;
				}
				// This branch builds the holder whose badge is shown when showNewBadge is set.
				case 4: {
					final View view = LayoutInflater.from(parent.getContext()).inflate(
							R.layout.meitu_text__goto_meltenor, parent, false);
					MelteNorViewHolder mch = new MelteNorViewHolder(view, itemClickListener);
					mch.newMaterialsBadge = (ImageView) view.findViewById(R.id.has_new_materials);
					holder = mch;
					break;
				}
				case 2: {
					final View view = LayoutInflater.from(parent.getContext()).inflate(
							R.layout.meitu_text__effect_bubble_material_manager_item, parent, false);
					holder = new ItemViewHolder(view, itemClickListener);
					break;
				}
				case 14: {
					final View view = LayoutInflater.from(parent.getContext()).inflate(
							R.layout.meitu_text__logo_hand_write_item, parent, false);
					holder = new ItemViewHolder(view, itemClickListener);
					holder.selectedOverlay = view.findViewById(R.id.view_selected);
					break;
				}
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {
			// Each item view is tagged with its adapter position before the type-specific binding
			// below.
			super.onBindViewHolder(holder, position);
			if (holder.itemView != null) {
				holder.itemView.setTag(position);
			}
			switch (getItemViewType(position)) {
				case 4: {
					if (holder instanceof MelteNorViewHolder) {
						final MelteNorViewHolder mh = (MelteNorViewHolder) holder;
						if (showNewBadge) {
							mh.newMaterialsBadge.setVisibility(View.VISIBLE);
						} else{
							mh.newMaterialsBadge.setVisibility(View.INVISIBLE);
						}
					}
					break;
				}
				case 14: {
					// The overlay follows hasWrittenLogo, and notifyItemChanged(0) elsewhere
					// triggers this rebind.
					if (holder.itemView != null && hasWrittenLogo) {
						if (holder.selectedOverlay != null) {
							holder.selectedOverlay.setVisibility(View.VISIBLE);
						}
					} else {
						if (holder.selectedOverlay != null) {
							holder.selectedOverlay.setVisibility(View.INVISIBLE);
						}
					}
					break;
				}
				case 3: {
					final TextEntity entity = (TextEntity) getItems().get(position - getMaterialStart());
					if (entity == null) {
						return;
					}
					// The overlay follows the item view's selected state as it stands after
					// super.onBindViewHolder.
					if (holder.itemView != null && holder.itemView.isSelected()) {
						if (holder.selectedOverlay != null) {
							holder.selectedOverlay.setVisibility(View.VISIBLE);
						}
					} else {
						if (holder.selectedOverlay != null) {
							holder.selectedOverlay.setVisibility(View.INVISIBLE);
						}
					}

					if (holder.itemView != null) {
						// Tags the view with the material id as a Long under
						// tag_material_show_materialid.
						holder.itemView.setTag(R.id.tag_material_show_materialid, Long.valueOf(entity.getMaterialId()));
					}
					boolean showBadge = false;
					// Badge rules by material type: type 0 shows the new badge if the material is
					// new either in the MelteNor sense or plainly new, type 1 only if isNew, and
					// type 2 always shows the limit badge. Any other type hides the badge with
					// GONE, which frees its space.
					if (position != 0) {
						switch (entity.getMaterialType()) {
							case 0:
								if (entity.isMelteNorNew() || entity.isNew()) {
									if (holder.newBadgeView != null) {
										holder.newBadgeView.setBackgroundResource(R.drawable.material_new);
									}
									showBadge = true;
								}
								break;
							case 1:
								if (entity.isNew()) {
									if (holder.newBadgeView != null) {
										holder.newBadgeView.setBackgroundResource(R.drawable.material_new);
									}
									showBadge = true;
								}
								break;

							case 2:
								if (holder.newBadgeView != null) {
									holder.newBadgeView.setBackgroundResource(R.drawable.material_limit);
								}
								showBadge = true;
								break;
						}
					}
					if (showBadge) {
						if (holder.newBadgeView != null) {
							holder.newBadgeView.setVisibility(View.VISIBLE);
						}
					} else {
						if (holder.newBadgeView != null) {
							holder.newBadgeView.setVisibility(View.GONE);
						}
					}

					// An online entity with a download status other than 2 shows the download icon
					// for -1, 0 and 3, and the progress ring with its current progress for 1.
					// Offline entities and status 2, the same value onFooterClick counts, hide
					// both.
					if (entity.isOnline() && entity.getDownloadStatus() != 2) {
						switch (entity.getDownloadStatus()) {
							case -1:
							case 0:
							case 3:
								if (holder.animator != null) {
									holder.animator.showOnly(holder.downloadIconView);
								}
								break;
							case 1:
								if (holder.progressView != null && holder.animator != null) {
									holder.progressView.setProgress(entity.getDownloadProgress());
									holder.animator.showOnly(holder.progressView);
								}
								break;
							default:
								break;
						}
					} else {
						if (holder.animator != null) {
							holder.animator.showOnly(null);
						}
					}

					if (holder.thumbnailView != null) {
						// placeholderDrawable is passed in for displayThumbnail to use while the
						// thumbnail is not loaded.
						displayThumbnail(holder.thumbnailView, entity, placeholderDrawable);
					}
					break;
				}
				default:
					break;
			}
		}

		// 14: hand-writing entry, 3: text material, 2: material manager entry
		@Override
		public int getItemViewType(int position) {
			// With 5 items, position 0 gives 14 and positions 1 to 5 give 3. getItemCount stops at
			// size + 1, so position 6 is not requested.
			if (position == 0) {
				return 14;
			}

			if (position >= getItems().size() + 1) {
				return 2;
			}
			return 3;
		}

		@Override
		public int getItemCount() {
			// Null items still count one row, the hand-writing entry.
			if (getItems() == null) {
				return 1;
			} else {
				return getItems().size() + 1;
			}
		}
	}

	public boolean removeTextEntity(@NonNull final TextEntity styledTextStickerEntity) {
		// Delegates to the selector's selectMaterial with the entity and returns its result.
		return getMaterialSelector().selectMaterial(styledTextStickerEntity);
	}

	public void setWriteColor(final int pickerSelectColor) {
		this.writeColor = pickerSelectColor;

	}

	public void setNewMaterialsVisible(boolean hasNewMaterials) {
		// Does nothing until onCreateView has found the indicator view.
		final View indicator = newMaterialsIndicator;
		if (indicator != null) {
			indicator.setVisibility(hasNewMaterials? View.VISIBLE : View.INVISIBLE);
		}
	}

	@NonNull
	@Override
	public MaterialActionListener createMaterialActions() {
		// Material apply goes to the default callback. Footer and more are no-ops here, and the
		// real work is in createCategoryActions.
		return new EmptyMaterialCallback() {
			@Override
			public void onMaterialApply(final MaterialEntity materialEntity) {
				super.onMaterialApply(materialEntity);
			}
			@Override
			public void onCategoryFooter(Category category) {
			}

			@Override
			public void onCategoryMore(Category category) {

			}
		};
	}

	@NonNull
	@Override
	public CategoryActionListener createCategoryActions() {
		return new NoOpMaterialFilter() {

			@Override
			public boolean onFooterClick(final Category category, final long categoryId) {
				// Opens the material manager only when at least one online item has download
				// status 2. Otherwise it shows a toast and returns false. Each item is cast to
				// StickerEntity.
				final long currentCategoryId = getCurrentCategoryId();

				boolean hasModification = false;

				// The manager is only opened when an online material has been downloaded.
				final SelectableAdapter adapter = (LogoMenuAdapter) panelAnimator.materialAdapter;
				if (adapter != null) {
					final List list = adapter.getItems();
					for (Object item : list) {
						final StickerEntity materialEntity = (StickerEntity) item;
						if (materialEntity.isOnline() && materialEntity.getDownloadStatus() == 2) {
							hasModification = true;
							break;
						}
					}
				}

				if (!hasModification) {
					ToastUtil.showToastWithContext(BaseApplication.getApplication(),
							BaseApplication.getApplication().getString(
									R.string.material_manager_no_material_toast));
					return false;
				}

				final Intent intent = new Intent();
				intent.putExtra("fromMelteNor", false);
				intent.putExtra("typeId", currentCategoryId);
				intent.putExtra("key_enter_from_value_for_statistics", 65537);
				// Started with request code 238 and the current category id. If the launcher
				// reports failure, only a toast is shown, and the listener is still notified
				// below.
				if (!MelteNorLauncher.startMaterialManagerForResultFromFragment(LogoMenuSelectorFragment.this, intent, 238)) {
					ToastUtil.showShortToast("素材中心模块不存在");
				}
				if (listener != null) {
					listener.onMelteNorReturned();
				}
				return true;
			}

			@Override
			public boolean onMoreClick(Category category, long categoryId) {
				// Checks whether a count is stored for the clicked category, but zeroes the
				// current category's count and hides the indicator.
				if (categoryIndexMap.get(category.getCategoryId()) != null) {
					categoryIndexMap.put(getMaterialSelector().getCurrentCategory().getCategoryId(), Integer.valueOf(0));
					setNewMaterialsVisible(false);
				}
				long currentCategoryId = getCurrentCategoryId();
				final Intent intent = new Intent();
				intent.putExtra("key_enter_from_value_for_show_type", 1);
				// Only LOGO_SUIT adds the sub-module, tab and typeId extras. Other categories get
				// just the common extras. The screen is started with request code 237.
				if (currentCategoryId == Category.LOGO_SUIT.getCategoryId()) {
					intent.putExtra("intent_extra_sub_module_id", SubModule.LOGO.getSubModuleId());
					intent.putExtra("tabbarSelected", 0);
					intent.putExtra("typeId", currentCategoryId);
				}
				intent.putExtra("source", false);
				intent.putExtra("intent_extra_request_more_material", true);
				intent.putExtra("key_enter_from_value_for_statistics", 65537);
				if (!MelteNorLauncher.startMaterialsViewForResult(LogoMenuSelectorFragment.this, intent, 237)) {
					ToastUtil.showShortToast("素材中心模块不存在");
				}
				if (listener != null) {
					listener.onMelteNorReturned();
				}
				return true;
			}
		};
	}

	@NonNull
	@Override
	public MaterialClickListener instantiateMaterialCustomer() {
		return new DefaultMaterialFilter() {
			@Override
			public boolean applyMaterial(MaterialEntity materialEntity) {
				// A null entity is replaced by a default: the default sub-category id goes through
				// findSubCategoryIdFor, which gives 24010004 or -1, and the material found by that
				// id is selected and then applied. A null result makes applyTextEntity return
				// false.
				if (materialEntity == null) {
					long currentDefaultSubCategoryId = getMaterialSelector().getDefaultSubCategoryId();
					long defaultSubCategoryId = getMaterialSelector().findSubCategoryIdFor(currentDefaultSubCategoryId);
					materialEntity = getMaterialSelector().findMaterialById(defaultSubCategoryId);
					getMaterialSelector().selectMaterial(materialEntity);
				}
				return applyTextEntity(materialEntity);
			}
		};
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful hand-writing result is handled here. Request codes 237 and 238 go only
		// to super.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			if (listener != null) {
				// The logo is applied only while a listener is attached. Position 0 is rebound so
				// its overlay shows, the returned color (white by default) is kept for the next
				// launch, and the listener is called with isHandWriteSelect true.
				hasWrittenLogo = true;
				getMaterialSelector().resetMaterialScroll();
				final RecyclerView.Adapter adapter = panelAnimator.materialAdapter;
				if (adapter != null) {
					adapter.notifyItemChanged(0);
				}
				int color = data.getIntExtra("key_write_color", Color.WHITE);
				writeColor = color;
				listener.onTextEntityChosen(LogoMenuSelectorFragment.this, LogoHelper.createTextEntity(), true);
			}
		}
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);

		try {
			listener = (LogoMenuListener) context;
		} catch (ClassCastException e) {
			// A host that does not implement LogoMenuListener fails at attach time with a
			// ClassCastException naming its class.
			throw new ClassCastException(context.getClass().getName()
					+ "should implement interface OnStyledTextStickerItemClickListener");
		}
	}

	@Override
	public void onClick(final View v) {
		// Rapid repeated taps are ignored.
		if (RapidActionGuard.isRapidTap()) {
			return;
		}
		if (v.getId() == R.id.rl_drawer) {
			// onCategoryMore is a no-op in createMaterialActions, so onMoreClick does the work,
			// using the selector's current category.
			getMaterialActions().onCategoryMore(null);
			getCategoryActions().onMoreClick(getMaterialSelector().getCurrentCategory(), getMaterialSelector().getDefaultSubCategoryId());
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		// The flag and the seeded LOGO_SUIT count are set before super.onCreate runs. The scroll
		// listener's tab is set after it.
		readArguments(savedInstanceState);
		categoryIndexMap.put(Category.LOGO_SUIT.getCategoryId(), 0);
		super.onCreate(savedInstanceState);
		scrollListener.setCurrentTab(Category.LOGO_SUIT.getCategoryId());
	}

	/**
	 * Decoded once for each fragment instance, when the fragment is constructed, from the
	 * application resources.
	 */
	private Drawable placeholderDrawable = new BitmapDrawable(BaseApplication.getApplication().getResources()
			, BitmapFactory.decodeResource(BaseApplication.getApplication().getResources()
			, R.drawable.meitu_empty_photo));



	@Override
	public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.meitu_text__logo_menu, container, false);
		panelAnimator.materialRecycler = root.findViewById(R.id.thumb_horizontal_listview);
		// One cached item view. Saving view state is disabled, so the list's state is not restored
		// by the framework.
		panelAnimator.materialRecycler.setItemViewCacheSize(1);
		panelAnimator.materialRecycler.setSaveEnabled(false);

		MTLinearLayoutManager mLayoutManager = new MTLinearLayoutManager(getHostActivity());
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mLayoutManager.setScrollSpeedFactor(500.0F);

		// Turning off change animations lets notifyItemChanged(0) rebind the hand-writing item
		// without a cross-fade.
		if (panelAnimator.materialRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
			((SimpleItemAnimator) panelAnimator.materialRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
		}

		panelAnimator.materialRecycler.setLayoutManager(mLayoutManager);

		// This listener also receives materials through onCategoryDataChanged and the current tab
		// through switchCategory.
		panelAnimator.materialRecycler.addOnScrollListener(scrollListener);

		// handle new material indicator visibility
		newMaterialsIndicator = root.findViewById(R.id.has_new_materials);
		// A category without a stored count is treated as having no new materials. onCreate
		// seeds LOGO_SUIT with 0.
		final Integer initialNewCount = categoryIndexMap.get(getMaterialSelector().getCurrentCategory().getCategoryId());
		// A category with no stored count is treated as having no new materials.
		setNewMaterialsVisible(initialNewCount != null && initialNewCount > 0);
		bindDrawerClick(root);
		return root;
	}

	@Override
	public void onDetach() {
		Logger2.debug("FragmentLogoMenuSelector", "onDetach");
		super.onDetach();
		// Cleared after super.onDetach, so later callbacks find no listener and skip notifying.
		listener = null;
	}

	@NonNull
	@Override
	public MaterialSelectorBase instantiateMaterialSelector() {
		return new MaterialSelectorBase(this) {
			@Override
			public long getDefaultSubCategoryId() {
				// The default sub-category always comes from LOGO_SUIT.
				return Category.LOGO_SUIT.getDefaultSubCategoryId();
			}

			@Override
			public long findSubCategoryIdFor(long defaultSubCategoryId) {
				// Returns 24010004 only for a LOGO_SUIT sub-category when
				// hasInitialSelectedMaterial is set, and -1 in every other case.
				if (Category.getCategoryBySubCategory(defaultSubCategoryId)
						.equals(Category.LOGO_SUIT)) {
					return hasInitialSelectedMaterial ? 24010004 : -1;
				}
				return -1;
			}

			@Override
			public boolean switchCategory(@NonNull Category currentSelected, boolean notifySelection) {
				// A failed switch returns false before anything changes. A successful one
				// refreshes the indicator from the stored count (a missing count hides it) and
				// points the scroll listener at the new tab.
				boolean result = super.switchCategory(currentSelected, notifySelection);
				if (!result) {
					return false;
				}
				Integer currentNewCount = categoryIndexMap.get(LogoMenuSelectorFragment.this.getMaterialSelector().getCurrentCategory().getCategoryId());
				setNewMaterialsVisible(currentNewCount != null && currentNewCount > 0);

				LogoMenuSelectorFragment.this.scrollListener.setCurrentTab(currentSelected.getCategoryId());

				final boolean selectNothing = selectNothingOnInit;
				return true;
			}

		};
	}

	@Nullable
	@Override
	public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategoryEntityList, int defaultSubCategoryIndex) {
		// Sub-categories are shown with SubCategoryListAdapter, starting from the given default
		// index.
		return new SubCategoryListAdapter(subCategoryEntityList, defaultSubCategoryIndex);
	}

}
