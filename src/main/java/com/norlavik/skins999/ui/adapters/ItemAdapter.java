/*
 * Shows a grid of skin cards, each with a preview image and a like button, for one of three
 * sources: a list of favourite entries, a list of skin ids, or a plain count where each position
 * is itself the skin id. Every callback and bind resolves the id the same way: favourites win over
 * the id list, which wins over the position. Taps on the image or heart go from ItemViewHolder
 * through ViewHolderClicks back into the adapter. There, a tap on the heart toggles the like in
 * PreferencesManager, and a tap on the image opens a PreviewSkin fragment.
 */
package com.norlavik.skins999.ui.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.skins999.MyApp;
import com.norlavik.skins999.R;
import com.norlavik.skins999.data.dto.FavoritesItems;
import com.norlavik.skins999.data.managers.AdShowManager;
import com.norlavik.skins999.data.managers.PreferencesManager;
import com.norlavik.skins999.data.network.ControllerApi;
import com.norlavik.skins999.ui.fragments.PreviewSkin;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {
    private ArrayList<Integer> mItems;
    private ArrayList<FavoritesItems> mItemsFavorites;
    /**
     * Number of cards when neither list is set; each card's id is then its position, so 50 gives
     * ids 0 to 49.
     */
    private int mData;
    private FragmentActivity mContext;


    public interface ViewHolderClicks {
        void onClickLike(int pos);
        void onClickCard(int pos);
    }

    public ItemAdapter(FragmentActivity fragmentActivity, int items) {
        mData=items;
        mContext=fragmentActivity;
    }

    /**
     * The list type is picked from its first element, so a null or empty list sets neither field
     * and the count falls back to mData, still 0 here.
     */
    public ItemAdapter(FragmentActivity fragmentActivity, ArrayList<?> items) {
        if (items != null && items.size() > 0) {
            if (items.get(0) instanceof FavoritesItems) {
                mItemsFavorites = (ArrayList<FavoritesItems>) items;
            } else {
                mItems = (ArrayList<Integer>) items;
            }
        }
        mContext=fragmentActivity;
    }

    /**
     * The list reference is kept as given and no notify is issued here, so the caller must refresh
     * the adapter itself.
     */
    public void addCustomItems(ArrayList<Integer> items) {
        mItems=items;
    }

    public void addFavoritesItems(ArrayList<FavoritesItems> items) {
        mItemsFavorites=items;
    }

    /**
     * clear() empties the very list objects the caller handed in before the fields are dropped.
     */
    public void clearItems() {
        if (mItems != null) {
            mItems.clear();
            mItems=null;
        }
        if (mItemsFavorites != null) {
            mItemsFavorites.clear();
            mItemsFavorites=null;
        }
    }

    public void addItems(int items) {
        mData=items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_skin, viewGroup, false);
        return new ItemViewHolder(v, new ViewHolderClicks() {
            @Override
            public void onClickLike(int pos) {
                // NO_POSITION means the holder is no longer bound to an adapter position, so
                // the tap is dropped.
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                // Same id resolution as onBindViewHolder, so the like lands on the skin the card
                // shows.
                int id=mItems == null ? pos : mItems.get(pos);
                if (mItemsFavorites != null) {
                    id=mItemsFavorites.get(pos).getSkinId();
                }
                // Unliking only updates preferences; liking also reports the id through
                // ControllerApi.setLikes.
                if (PreferencesManager.getInstance().checkFavoritesLike(id)) {
                    PreferencesManager.getInstance().setFavoritesDislike(id);
                } else {
                    if (!PreferencesManager.getInstance().checkFavoritesLike(id)) {
                        ControllerApi.setLikes(id);
                    }
                    PreferencesManager.getInstance().setFavoritesLike(id);
                }
                // Rebinds this card so the heart icon reflects the new state.
                notifyItemChanged(pos);
            }

            @Override
            public void onClickCard(int pos) {
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                int id=mItems == null ? pos : mItems.get(pos);
                if (mItemsFavorites != null) {
                    id=mItemsFavorites.get(pos).getSkinId();
                }
                // The "preview" tag check keeps a quick double tap from stacking a second preview,
                // and the ad is shown only when a preview is actually added.
                if (mContext.getSupportFragmentManager().findFragmentByTag("preview") == null) {
                    FragmentTransaction transaction = mContext.getSupportFragmentManager().beginTransaction();
                    transaction.add(PreviewSkin.newInstance(id, pos), "preview");
                    transaction.commitAllowingStateLoss();
                    AdShowManager.showAds(AdShowManager.STATUS.STANDARD);
                }
            }
        });
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
        int id = mItems == null ? position : mItems.get(position);
        if (mItemsFavorites != null) {
            id = mItemsFavorites.get(position).getSkinId();
        }
        // While the locker is set, a pending load is cancelled and the image cleared so a recycled
        // card does not keep showing the previous skin.
        if (!MyApp.getPicassoHolderLocker()) {
            Picasso.get()
                    .load("https://www.cdn-host.example/boys2021/Skins2d/b" + id + ".png")
                    .into(viewHolder.mImageView);
        } else {
            Picasso.get().cancelRequest(viewHolder.mImageView);
            viewHolder.mImageView.setImageBitmap(null);
        }
        // Liked skins get the red heart; otherwise the outline colour follows night mode, so a
        // recycled card never keeps a stale icon.
        if (PreferencesManager.getInstance().checkFavoritesLike(id)) {
            viewHolder.mLike.setImageResource(R.drawable.ic_favorite_red_24dp);
        } else {
            if (PreferencesManager.getInstance().getCurrentNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                viewHolder.mLike.setImageResource(R.drawable.ic_favorite_white_24dp);
            } else {
                viewHolder.mLike.setImageResource(R.drawable.ic_favorite_black_24dp);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Favourites take precedence over the id list, which takes precedence over the bare count.
        if (mItemsFavorites != null) {
            return mItemsFavorites.size();
        }
        if (mItems == null) {
            return mData;
        } else {
            return mItems.size();
        }
    }


    /**
     * Holds one card's views and forwards taps to the adapter's ViewHolderClicks with the current
     * binding position.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AppCompatImageButton mLike;
        public AppCompatImageView mImageView;
        public CardView mCard;
        public ViewHolderClicks mListener;

        public ItemViewHolder(View v, ViewHolderClicks listener) {
            super(v);
            mListener = listener;
            mLike = v.findViewById(R.id.imageButtonLike);
            mCard = v.findViewById(R.id.card_main);
            mImageView = v.findViewById(R.id.image_skin);
            // Night mode styling set here is the starting look; onBindViewHolder overwrites the
            // heart icon on each bind.
            if (PreferencesManager.getInstance().getCurrentNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                mLike.setImageResource(R.drawable.ic_favorite_white_24dp);
                mLike.setBackgroundResource(R.drawable.rounded_button_night);
            }
            mImageView.setOnClickListener(this);
            mLike.setOnClickListener(this);
            // Card elevation is zeroed below Lollipop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mCard.setCardElevation(0.0f);
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == mImageView.getId()) {
                // getBindingAdapterPosition can return NO_POSITION during layout changes, which
                // the callbacks ignore.
                mListener.onClickCard(getBindingAdapterPosition());
            }
            if (v.getId() == mLike.getId()) {
                mListener.onClickLike(getBindingAdapterPosition());
            }
        }
    }

}
