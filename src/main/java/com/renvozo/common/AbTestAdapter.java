/*
 * Lays out A/B experiment groups as one flat RecyclerView list and tracks which experiment codes
 * the user picked. Each group takes as many rows as it has ids: its first row is a title (view
 * type 1), and each later row at offset k shows the id at index k-1 (view type 2). Positions are
 * mapped back to groups by walking items and summing row counts. Taps go through
 * ExprViewHolder.toggleCode, which updates selectedCodes and redraws that group's rows.
 * getSelectedCodesString turns the selection into comma-separated text for the caller.
 */
package com.renvozo.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.abtest.AbExperiment;
import com.renvozo.framework.R;

import java.util.HashSet;
import java.util.List;

public class AbTestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set only through setGroups; getItemCount reports 0 while it is null or empty.
     */
    @NonNull
    private List<AbExperiment> items;
    /**
     * Selected experiment codes; being a set, each code appears once, and its iteration order is
     * not the list order.
     */
    private HashSet<Integer> selectedCodes = new HashSet<>();

    /**
     * Row count of a group equals its id count with the title row included, so a group with 3 ids
     * gives one title row and 2 code rows.
     */
    private int countItemsIn(@NonNull AbExperiment group) {
        return group.getGroupIds().length;
    }

    /**
     * Returns the group whose row span contains position, or null past the end. With groups of 3
     * and 2 ids the spans are 0-2 and 3-4: position 4 passes 0, then 3, and 4 < 5 returns the
     * second group.
     */
    private AbExperiment getGroupAt(int position) {
        int id = 0;
        for (int x = 0; x < items.size(); x++) {
            if (position == id) {
                return items.get(x);
            }
            id += countItemsIn(items.get(x));
            if (position < id) {
                return items.get(x);
            }
        }
        return null;
    }

    /**
     * Linear search over every group's ids; returns the first group holding code, or null when
     * none does.
     */
    private AbExperiment findGroupByCode(int code) {
        for (int x = 0; x < items.size(); x++) {
            AbExperiment group = items.get(x);
            for (int y : group.getGroupIds()) {
                if (y == code) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Finds the group's start row by reference equality and refreshes its whole span, title
     * included; a group not in items triggers no update.
     */
    private void notifyGroupChanged(AbExperiment group) {
        int id = 0;
        for (int x = 0; x < items.size(); x++) {
            if (group == items.get(x)) {
                notifyItemRangeChanged(id, countItemsIn(group));
                return;
            }
            id += countItemsIn(items.get(x));
        }
    }

    @Override
    public int getItemCount() {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        int sum = 0;
        for (AbExperiment group : items) {
            sum += countItemsIn(group);
        }
        return sum;
    }

    /**
     * Type 1 for the first row of a group, 2 for any other row and for positions past the end.
     * With group sizes 3 and 2, positions 0 and 3 are titles and positions 1, 2 and 4 are code
     * rows.
     */
    @Override
    public int getItemViewType(int position) {
        int id = 0;
        for (int x = 0; x < items.size(); x++) {
            if (position == id) {
                return 1;
            }
            id += countItemsIn(items.get(x));
            if (position < id) {
                return 2;
            }
        }
        return 2;
    }

    /**
     * Returns 0 for title rows and out-of-range positions; otherwise fills last[0] and name[0]
     * through the one-element arrays and returns the code. For a group with ids {7, 8, 9} starting
     * at row 0, position 2 gives index 2, code ids[1] = 8, and last is true because 3 - 1 == 2.
     */
    public int resolveCode(int position, boolean[] last, String[] name) {
        int id = 0;
        for (int x = 0; x < items.size(); x++) {
            if (position == id) {
                return 0;
            }
            int index = position - id;
            AbExperiment group = items.get(x);
            id += countItemsIn(group);
            if (position < id) {
                last[0] = group.getGroupIds().length - 1 == index;
                int code = group.getGroupIds()[index - 1];
                // The display name comes from the group's name map keyed by code and is cast to
                // String.
                name[0] = (String) group.getDisplayNames().get(code);
                return code;
            }
        }
        return 0;
    }

    /**
     * Joins codes with commas and then drops the trailing comma, so {3, 15} gives 3,15 in set
     * order; an empty selection gives an empty string.
     */
    String getSelectedCodesString() {
        if (selectedCodes.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Integer code : selectedCodes) {
            sb.append((int) code).append(",");
        }
        int index = sb.length() - 1;
        sb.replace(index, index + 1, "");
        return sb.toString();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            AbExperiment group = getGroupAt(position);
            ((TitleViewHolder) holder).bind(group);
        } else {
            boolean[] last = new boolean[1];
            String[] name = new String[1];
            int code = resolveCode(position, last, name);
            ((ExprViewHolder) holder).bind(code, name[0], last[0]);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_abtest_title, parent, false);
            return new TitleViewHolder(itemView);
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_abtest_expr, parent, false);
        return new ExprViewHolder(itemView);
    }

    /**
     * An empty array returns early and keeps the earlier selection. Otherwise the selection is
     * replaced by those given codes that exist in some group, and unknown codes are dropped.
     * Unlike toggleCode, this can keep several codes of one group.
     */
    void selectCodes(@NonNull int[] selectedCodes) {
        if (selectedCodes.length == 0) {
            return;
        }
        this.selectedCodes.clear();
        for (AbExperiment group : items) {
            for (int x : group.getGroupIds()) {
                for (int y : selectedCodes) {
                    if (y == x) {
                        this.selectedCodes.add(y);
                    }
                }
            }
        }
    }

    void setGroups(List<AbExperiment> groups) {
        items = groups;
    }

    /**
     * One code row. Both the row and its checkbox carry the code as a tag and send clicks to
     * toggleCode.
     */
    class ExprViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private TextView exprText;
        private CheckBox exprCheck;
        private View bottomLine;

        ExprViewHolder(View itemView) {
            super(itemView);
            exprText = itemView.findViewById(R.id.tv_ab_expr);
            exprCheck = itemView.findViewById(R.id.cb_ab_expr);
            bottomLine =itemView.findViewById(R.id.bottom_line);
        }

        /**
         * Tapping a selected code deselects it. Tapping another code first removes every id of its
         * group, so within that group only the new code remains. The group is looked up from the
         * code, so the code must belong to some group.
         */
        private void toggleCode(int code) {
            AbExperiment group = findGroupByCode(code);
            if (selectedCodes.contains(code)) {
                selectedCodes.remove(code);
            } else {
                for (int id : group.getGroupIds()) {
                    selectedCodes.remove(id);
                }
                selectedCodes.add(code);
            }
            // Rebinding the group's rows sets each checkbox from selectedCodes, replacing whatever
            // state the click itself toggled.
            notifyGroupChanged(group);
        }

        void bind(int code, String name, boolean last) {
            exprText.setText("["+code+"]"+name);
            if (selectedCodes.contains(code)) {
                exprCheck.setChecked(true);
            }else{
                exprCheck.setChecked(false);
            }
            if (last){
                bottomLine.setVisibility(View.INVISIBLE);
            }else{
                bottomLine.setVisibility(View.VISIBLE);
            }
            // Tags are read back in onClick; holders are reused, so both tags are reset on each
            // bind.
            itemView.setTag(code);
            itemView.setOnClickListener(this);
            exprCheck.setOnClickListener(this);
            exprCheck.setTag(code);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggleCode((int) buttonView.getTag());
        }

        @Override
        public void onClick(View v) {
            toggleCode((int) v.getTag());
        }
    }

    class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;

        TitleViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_ab_title);
        }

        /**
         * A null group leaves the previous title text in place, which matters because holders are
         * recycled.
         */
        void bind(AbExperiment group) {
            if (group != null) {
                titleText.setText(group.getName());
            }
        }
    }
}
