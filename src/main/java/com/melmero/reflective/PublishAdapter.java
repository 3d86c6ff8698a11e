/*
 * Binds a list of GalleryItem objects to rows, each with a preview, a location marker and two
 * editable text fields with clear buttons. Each ViewHolder keeps the item it last bound, and its
 * text watchers write edits straight back into that item, so edited text ends up in the list
 * passed to the constructor. onBindViewHolder detaches the watchers while it loads an item's text
 * into the editors, then reattaches them. Clicks on the preview pass the bound item to the
 * OnItemClickListener.
 */
package com.melmero.reflective;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

// RecyclerView 适配器，用于发布界面列表
public class PublishAdapter extends RecyclerView.Adapter<PublishAdapter.ViewHolder>
{
    public interface OnItemClickListener {
        /**
         * 点击事件回调
         * @param galleryItem 点击项目的数据
         */
        void onClick(GalleryItem galleryItem);
    }

    /**
     * The adapter keeps a reference to the caller's list, not a copy: the adapter reads these
     * items, the watchers modify them, and getItemCount follows the list's current size.
     */
    private List<GalleryItem> mList;
    private OnItemClickListener mListener;

    public PublishAdapter(List<GalleryItem> list, OnItemClickListener clickListener) {
        this.mList = list;
        this.mListener = clickListener;
    }

    // 创建 view holder，仅生成 view，不进行内容绑定
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.publish_list_item, parent, false);

        // 点击已实现代理，不需在 RecyclerView.OnItemTouchListener 中实现
        return new ViewHolder(view);
    }

    // 绑定数据
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // 数据更新前要暂时解除监听器，否则更新数据时可能会触发数据更新检查
        // try { } finally { } 结构可避免更新数据过程中的异常导致解除的监听器未恢复
        final GalleryItem galleryItem = mList.get(position); // 最新数据
        // Comparing keys with the holder's previous item decides whether the preview must be
        // applied again. The holder's item is replaced before any text is set, so the watchers,
        // once reattached, write into the new item.
        boolean changed = !galleryItem.isEqualKey(viewHolder.item);
        viewHolder.item = galleryItem; // 更新项目

        // 预览图像，media_type 为 4 时即使项目相同也要重新渲染
        if (changed || galleryItem.media_type == 4) {
            viewHolder.reflectionPreview.apply(galleryItem, "", galleryItem.media_type, galleryItem.style_id);
        }

        viewHolder.hasLocation.setVisibility(galleryItem.hasLocation() ? View.VISIBLE : View.GONE);

        // 刷新前解除监听器
        viewHolder.removeWatcher();

        // 描述
        try {
            // If these calls ran with the watchers attached, onTextChanged would write getFullText
            // back into the item being bound and toggle the clear buttons.
            viewHolder.editDescription.setText(galleryItem.description);
            viewHolder.editRemark.setText(galleryItem.remark);
        } finally {
            // 恢复监听器
            viewHolder.addWatcher();
        }

        // 清除按钮
        viewHolder.btnClearDescription.setVisibility(TextUtils.isEmpty(galleryItem.description) ? View.GONE : View.VISIBLE);
        // Visibility is set here because the detached watchers did not react to the setText calls
        // above; empty or null text hides the button.
        viewHolder.btnClearRemark.setVisibility(TextUtils.isEmpty(galleryItem.remark) ? View.GONE : View.VISIBLE);
    }

    // 获取数据项目数量
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the items themselves, so each id stays tied to its data rather than to its
        // position.
        return mList.get(position).getItemId();
    }

    // ViewHolder，避免每次调用 findViewById()
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ReflectionPreviewView reflectionPreview;
        public ImageView hasLocation;
        public CustomEditText editDescription;
        public ImageButton btnClearDescription;
        public CustomEditText editRemark;
        public ImageButton btnClearRemark;

        /**
         * This is null until the first bind; the watchers and the click handler check for null, so
         * events before binding are ignored.
         */
        public GalleryItem item; // 当前数据项目

        private TextWatcher mDescriptionTextWatcher;
        private TextWatcher mRemarkTextWatcher;

        public ViewHolder(View itemView) {
            super(itemView);

            reflectionPreview = (ReflectionPreviewView) itemView.findViewById(R.id.reflection_preview);
            hasLocation = (ImageView) itemView.findViewById(R.id.has_location);
            editDescription = (CustomEditText) itemView.findViewById(R.id.edit_description);
            btnClearDescription = (ImageButton) itemView.findViewById(R.id.clear_description_button);
            editRemark = (CustomEditText) itemView.findViewById(R.id.edit_remark);
            btnClearRemark = (ImageButton) itemView.findViewById(R.id.clear_remark_button);

            // 描述和备注的类型设为 0
            editDescription.setTypes(0);
            editRemark.setTypes(0);

            // 描述和备注编辑框内容的监听器
            mDescriptionTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The button's visibility follows the editor's displayed text, while the item
                    // receives getFullText().
                    btnClearDescription.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
                    if (item != null) {
                        item.description = editDescription.getFullText().toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            };
            mRemarkTextWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    btnClearRemark.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
                    if (item != null) {
                        item.remark = editRemark.getFullText().toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) { }
            };
            // The watchers start attached. Each bind removes them before setText and adds them
            // back afterwards, so the two calls must stay paired.
            addWatcher();

            // 清除按钮监听器
            btnClearDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing goes through the attached watcher, which hides this button and
                    // stores the empty text in the item.
                    editDescription.setText("");
                }
            });
            btnClearRemark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editRemark.setText("");
                }
            });

            // 项目点击监听器
            reflectionPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ViewHolder is an inner class, so this reads the adapter's listener; a null
                    // listener or an unbound holder makes the click do nothing.
                    if (mListener != null && item != null) {
                        mListener.onClick(item);
                    }
                }
            });
        }

        public void addWatcher() {
            editDescription.addTextChangedListener(mDescriptionTextWatcher);
            editRemark.addTextChangedListener(mRemarkTextWatcher);
        }

        public void removeWatcher() {
            editDescription.removeTextChangedListener(mDescriptionTextWatcher);
            editRemark.removeTextChangedListener(mRemarkTextWatcher);
        }
    }
}
