/*
 * Lists named items as checkboxes and mirrors the current choice into an EditText. Each click
 * toggles the item's flag and then rewrites the field with the names of all selected items, in
 * list order and joined by ", ". The constructor writes the field once, so preselected items show
 * before any click.
 */
package com.android.BuergerBus.listAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.BuergerBus.R;
import com.android.BuergerBus.db.entity.HasIdAndName;

import java.util.List;

public class MultiSelectDropdownListAdapter extends BaseAdapter {

    /**
     * Pairs one HasIdAndName with its selection flag; the name and id are read straight from the
     * wrapped object.
     */
    public static class SelectableItem{
        private boolean selected;
        private HasIdAndName object;
        public SelectableItem(HasIdAndName object, boolean selected){
            this.object = object;
            this.selected = selected;
        }

        public boolean toggleSelection(){
            selected = !selected;
            return selected;
        }

        public boolean isSelected(){
            return selected;
        }

        public String getName(){
            return object.getName();
        }

        public Long getId(){
            return object.getId();
        }
    }
    private List<SelectableItem> items;
    private EditText editText;
    public MultiSelectDropdownListAdapter(List<SelectableItem> items, EditText editText){
        this.items = items;
        this.editText = editText;
        updateEditText();
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, not the wrapped object's id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            view = inflater.inflate(
                    R.layout.multi_select_dropdown_row,
                    viewGroup,
                    false);
        }

        final SelectableItem item = items.get(i);

        CheckBox cbDropdown = view.findViewById(R.id.cb_multi_select);
        cbDropdown.setText(item.getName());
        // The check state is set from the item on every bind, and the listener is replaced,
        // because a recycled checkbox still holds the previous item's state and listener.
        cbDropdown.setChecked(item.selected);
        cbDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.toggleSelection();
                updateEditText();
            }
        });


        return view;
    }

    private void updateEditText(){
        // Without an EditText, selections still toggle but nothing is shown.
        if(editText == null) return;
        StringBuilder sb = new StringBuilder();

        for(SelectableItem item : items){
            if(item.isSelected()){
                // The first name goes in without a separator. If A and C are selected the text is
                // "A, C", and if none is selected it is empty.
                if(sb.length() == 0){
                    sb.append(item.getName());
                } else {
                    sb.append(", " + item.getName());
                }
            }
        }

        editText.setText(sb.toString());
    }
}
