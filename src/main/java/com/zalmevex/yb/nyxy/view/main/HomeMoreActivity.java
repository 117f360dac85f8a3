/*
 * Lets the user reorder a list of home items and switch each one on or off. The list is the one
 * cached under "homeItem". onCreate loads it in initData, then initView builds a vertical
 * RecyclerView. The HomeAdapter and an ItemTouchHelper both work on imgList. Each toggle or drag
 * edits imgList in place, and saveList writes the whole list back under the same key, wrapped in a
 * ServerBean with status "true". If nothing is cached, the activity calls finish().
 */
package com.zalmevex.yb.nyxy.view.main;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lorsavan.base.BaseActivity;
import com.github.lorsavan.cache.ACache;
import com.github.lorsavan.utils.ImageLoaderUtil;
import com.zalmevex.yb.nyxy.R;
import com.zalmevex.yb.nyxy.modle.ServerBean;
import com.zalmevex.yb.nyxy.modle.bean.PicEntity;
import com.zalmevex.yb.nyxy.modle.helper.ItemTouchHelperAdapter;
import com.zalmevex.yb.nyxy.modle.helper.OnStartDragListener;
import com.zalmevex.yb.nyxy.modle.helper.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeMoreActivity extends BaseActivity implements OnStartDragListener{
    /**
     * Read by the adapter and by saveList. initData replaces it with the cached list, and every
     * later change edits that same list, so saving always stores the current order and flags.
     */
    List<PicEntity> imgList = new ArrayList<PicEntity>();
    private RecyclerView reclerView;
    private HomeAdapter adapter ;
    private ItemTouchHelper touchHelper;

    private void initView() {
        setTitle("功能库");
        reclerView = findViewById(R.id.id_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        reclerView.setLayoutManager(linearLayoutManager);
        adapter = new HomeAdapter(this);
        SimpleItemTouchHelperCallback callback =
                new SimpleItemTouchHelperCallback(adapter);
         touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(reclerView);
        reclerView.setAdapter(adapter);
    }

    /**
     * Overwrites the cache entry with the full current list, so the next time this screen loads,
     * initData reads back the new order and show flags.
     */
    private void saveList(){
        ServerBean<List<PicEntity>> serverBean =new ServerBean<>();
        serverBean.setStatus("true");
        serverBean.setData(imgList);
        ACache.get(getContext()).put("homeItem",serverBean);
    }

    /**
     * Shows each PicEntity as a row with its name, its image and a checkbox that mirrors isShow.
     * It also implements the move and dismiss callbacks for the touch callback built around it.
     */
    class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHodler> implements ItemTouchHelperAdapter {
        private OnStartDragListener mDragListener;

        public HomeAdapter(OnStartDragListener listener) {
            mDragListener = listener;
        }

        /**
         * Sets the flag on the entry at postion and saves the whole list straight away.
         */
        private void changeHomeItem(int postion,boolean showItem){
            imgList.get(postion).setShow(showItem);
            saveList();
        }

        @Override
        public int getItemCount() {
            return imgList.size();
        }

        @Override
        public void onBindViewHolder(final MyViewHodler holder, int position) {
            holder.textView.setText(imgList.get(position).getName());
            ImageLoaderUtil.getInstance().setIamageLoader(getApplicationContext(),holder.imageView,imgList.get(position).getImg());

            // Both branches set the checkbox because a recycled holder still has the checked state
            // of the row it showed before.
            if (imgList.get(position).isShow()){
                holder.checkBox.setChecked(true);
            }else{
                holder.checkBox.setChecked(false);
            }
            holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the row's place now: a drag moves rows without binding them again
                    int position = holder.getAdapterPosition();
                    // Flips the flag, so a shown item becomes hidden and the reverse.
                    // changeHomeItem sets the same value and rewrites the cache at once.
                    if (imgList.get(position).isShow()){
                        imgList.get(position).setShow(false);
                        changeHomeItem(position,false);
                    }else{
                        imgList.get(position).setShow(true);
                        changeHomeItem(position,true);
                    }
                    // Redraws every row so the checkbox matches the new flag.
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public MyViewHodler onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing parent with false applies the parent's layout params but leaves attaching
            // the view to the RecyclerView.
            return new MyViewHodler(LayoutInflater.from(HomeMoreActivity.this).
                    inflate(R.layout.home_more_item,parent, false));
        }

        @Override
        public void onItemDismiss(int position) {
            // Only tells the view about the removal; imgList and the cache are left as they are.
            notifyItemRemoved(position);
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Swaps the two entries, so fromPosition 1 and toPosition 2 on [A,B,C] gives [A,C,B].
            // The list is saved before the view is told about the move.
            Collections.swap(imgList, fromPosition, toPosition);
            saveList();
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Finds the four child views once per holder, so binding a row does no lookups.
         */
        class MyViewHodler extends RecyclerView.ViewHolder {
            TextView textView ;
            ImageView imageView;
            CheckBox checkBox ;
            LinearLayout linearLayout ;
            public MyViewHodler(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.textView);
                imageView = itemView.findViewById(R.id.imageView);
                checkBox= itemView.findViewById(R.id.checkBox);
                linearLayout= itemView.findViewById(R.id.linearLayout);
            }
        }
    }

    protected void initData(){
        // The cast assumes the cached object is the ServerBean that saveList writes.
        ServerBean<List<PicEntity>> serverBean = (ServerBean<List<PicEntity>>) ACache.get(this).getAsObject("homeItem");
        if (serverBean!=null){
            imgList = serverBean.getData();
        }
        else{
            // finish() does not stop onCreate, which still goes on to initView with the empty
            // default list.
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_recler_view_demo);
        // Loads the list before the adapter is attached, so the first layout already counts the
        // cached items.
        initData();
        initView();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag of the given row through the helper created in initView.
        touchHelper.startDrag(viewHolder);
    }
}
