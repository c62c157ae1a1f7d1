/*
 * Loads news entries from the server, keeps only the visible ones and shows each entry's title,
 * body and link in a list. A status text shows a wait message while loading, then either hides or
 * shows a no-news or error message. The mapping step builds inner NewsItem objects, which the
 * inner adapter binds into its view holders.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.fragments.BaseFragment;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.model.responses.NewsResponse;

import java.util.ArrayList;

public class NewsFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private NewsAdapter adapter;
    private TextView message;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.only_list_layout, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        message = (TextView) root.findViewById(R.id.message_text);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new NewsAdapter();
        recyclerView.setAdapter(adapter);
        updateRV();
        return root;
    }

    private void updateRV() {
        // Kept so the mapping lambda can create inner NewsItem instances bound to this fragment.
        NewsFragment fragment = this;

        // The wait text stays until the request answers, whichever way it ends.
        message.setVisibility(View.VISIBLE);
        message.setText(R.string.wait);

        // The request ends with the fragment.
        subscription().add(RetrofitApiManager.getNews().map(responses -> {
            ArrayList<NewsItem> items = new ArrayList<>();
            for (NewsResponse item : responses) {
                // Hidden entries are dropped, so a response where every entry is hidden counts as
                // empty and shows the no-news text.
                if (item.isVisible()) {
                    NewsItem newsItem = fragment.new NewsItem();
                    newsItem.title = item.getTitle();
                    newsItem.body = item.getBody();
                    newsItem.link = item.getSlug();
                    items.add(newsItem);
                }
            }
            return items;
        }).subscribe(newsItems -> {
            if (newsItems.size() == 0)
                message.setText(R.string.no_news);
            else message.setVisibility(View.GONE);
            // The adapter takes the new list as its data and redraws every row.
            adapter.setData(newsItems);
            adapter.notifyDataSetChanged();
        }, throwable -> {
            // On error the adapter keeps whatever it showed before, and the error text covers the
            // list area.
            message.setVisibility(View.VISIBLE);
            message.setText(R.string.error);
        }));
    }

    /**
     * A plain holder; link takes the response's slug, not a separate URL field.
     */
    class NewsItem {
        public String title;
        public String body;
        public String link;
    }

    class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

        /**
         * Starts as an empty list so getItemCount returns 0 before the first load; setData stores
         * the given list itself.
         */
        private ArrayList<NewsItem> data = new ArrayList<>();

        public NewsAdapter() {
        }

        public NewsAdapter(ArrayList<NewsItem> data) {
            this.data = data;
        }

        public ArrayList<NewsItem> getData() {
            return data;
        }

        public void setData(ArrayList<NewsItem> data) {
            this.data = data;
        }

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NewsViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.news_item, parent, false));
        }

        @Override
        public void onBindViewHolder(NewsViewHolder holder, int position) {
            NewsItem item = data.get(position);
            holder.title.setText(item.title);
            holder.body.setText(item.body);
            String link = item.link.replace("http://", "").replace("https://", "");
            holder.link.setText(link);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Looks up the three text views once per holder so binding only sets their text.
         */
        class NewsViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private TextView body;
            private TextView link;

            public NewsViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                body = (TextView) itemView.findViewById(R.id.body);
                link = (TextView) itemView.findViewById(R.id.link);
            }
        }
    }
}
