/*
 * Adapts a friends cursor to a sticky-header list, with one row per friend. Each row is bound by
 * building a LorlavelMember from the current cursor row and looking up a matching contact, whose
 * name and avatar replace the member's own handle when one is found. Rows before newFriendCount
 * form a single new-friends section, and the rest are grouped under the upper-cased first letter
 * of display_name. swapCursor counts those new rows, installs the cursor and restores the checked
 * row, while setSelected keeps selectionPosition and selectionId in step with the list's checked
 * item. Every position-based read goes through getItem, which moves the one shared cursor.
 */
package com.lorlavel.tplib.view.people;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.Objects;
import com.lorlavel.tplib.util.UIUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class FriendCursorAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    /**
     * The only row type: getItemViewType always returns it and getViewTypeCount is one past it, so
     * all rows share a single recycling pool.
     */
    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_MAX_COUNT = TYPE_CONTACT + 1;
    /**
     * Tags set on header views so getHeaderView can tell a recycled alphabetic divider from a
     * recycled new-friends divider and reuse only the matching kind.
     */
    private static final String HEADER_TAG = "HEADER";
    private static final String NEW_HEADER_TAG = "NEW";

    private final BaseApp app;

    private final LayoutInflater mLayoutInflater;
    /**
     * Number of leading cursor rows in the new-friends section, recomputed on each non-null
     * swapCursor; every position below it gets header id 0.
     */
    private int newFriendCount;
    private StickyListHeadersListView mListView;
    private View.OnClickListener mOnClickListener;

    /**
     * Last selected position and the value getSelectionId read there; swapCursor compares them
     * against the new cursor to decide whether to keep the check mark.
     */
    private int selectionPosition = 0;
    private String selectionId = "";

    public FriendCursorAdapter(final Context context, BaseApp app, StickyListHeadersListView listView, View.OnClickListener onClickListener) {
        // Starts with no cursor and no flags, so rows appear only once swapCursor supplies data.
        super(context, null, 0 /* flags */);

        this.app = app;
        mListView = listView;
        mOnClickListener = onClickListener;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        // Stays 0 when there is no cursor or the position lies outside it; otherwise it is the
        // row's _id column.
        long id = 0;
        Cursor cursor = getItem(position);
        if (cursor != null && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        return id;
    }

    @Override
    public Cursor getItem(int position) {
        // The cursor is shared, so the returned object points at this row only until the next
        // getItem or other move.
        Cursor cursor = getCursor();
        if (cursor == null) {
            cursor = null;
        } else {
            cursor.moveToPosition(position);
        }
        return cursor;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_CONTACT;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    private String getSelectionId(int position) {
        // For a contact row the selection id is the display_name column; it stays empty when the
        // position has no row.
        String id = "";
        Cursor cursor = getItem(position);
        if (cursor != null && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_CONTACT:
                    id = cursor.getString(cursor.getColumnIndex("display_name"));
                    break;
            }
        }
        return id;
    }

    public void setSelected(int position) {
        if (UIUtils.isHoneycomb()) {
            // List positions include header views, so the adapter position is offset by their
            // count: with one header, position 3 checks list item 4. This runs only when
            // UIUtils.isHoneycomb() is true.
            mListView.setItemChecked(mListView.getHeaderViewsCount() + position, true);
        }
        selectionPosition = position;
        selectionId = getSelectionId(position);
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        final Cursor cursor = getItem(position);

        int type = getItemViewType(position);
        switch (type) {
            case TYPE_CONTACT:
                if (itemView == null) {
                    itemView = this.newView(mContext, cursor, parent);
                }

                // The position is stored before bindView runs, because bindView passes
                // holder.position to setSelected when this row matches the selection.
                ViewHolder holder = (ViewHolder) itemView.getTag();
                holder.position = position;
                break;
        }

        // bindView reads the cursor that getItem has just moved to this position.
        this.bindView(itemView, mContext, cursor);

        return itemView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.friend_entry, parent, false);
        // The holder caches the child views so bindView avoids findViewById, and the placeholder
        // covers both a missing URL and a failed load.
        ViewHolder holder = new ViewHolder();
        holder.friendNameView = (TextView) view.findViewById(R.id.friend_name);
        holder.badge = (ImageView) view.findViewById(R.id.recipient_icon);
        holder.avatar = (NetworkImageView) view.findViewById(R.id.avatar);
        holder.avatar.setDefaultImageResId(R.drawable.placeholder_small);
        holder.avatar.setErrorImageResId(R.drawable.placeholder_small);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        final LorlavelMember member = LorlavelMember.fromCursor(app, PhoneNumberUtil.getInstance(), cursor);

        // Records which member this view shows; the contact callback compares against it to drop
        // results that arrive after the view was rebound.
        holder.id = member.getMemberId();

        if ((member.getDisplayName() + member.getMemberId()).equals(selectionId)) {
            setSelected(holder.position);
        }

        // A resource id of 0 removes the badge background for rows without a member id.
        holder.badge.setBackgroundResource(TextUtils.isEmpty(member.getMemberId()) ? 0 : R.drawable.ic_tp_mini);

        final String userId = member.getMemberId();
        TextPlusAPI.DataCallback<Contacts.Contact> callback = new TextPlusAPI.DataCallback<Contacts.Contact> () {
            @Override
            public void callback(Contacts.Contact data) {
                // Only update if the view has not been rebound to another member meanwhile
                if(userId.equals(holder.id)) {
                    if (data != null && !Contacts.NULL_CONTACT.equals(data)) {
                        holder.friendNameView.setText(data.name);
                        holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, data.memberId, data.id, data.avatarUrl, false)), app.getImageLoader());
                    }
                }
            }
        };

        // getContact may return a contact at once and may also call back later; both paths apply
        // the same name and avatar.
        Contacts.Contact member_contact = app.getContacts().getContact(member, callback);
        if(member_contact != null && !Contacts.NULL_CONTACT.equals(member_contact)) {
            holder.friendNameView.setText(member_contact.name);
            holder.avatar.setImageUrl(Objects.toString(BaseContacts.getContactImageUri(app, member_contact.memberId, member_contact.id, member_contact.avatarUrl, false)), app.getImageLoader());
        }
        else {
            // With no usable contact, the member's list handle is shown, and a null URL leaves the
            // avatar on the default placeholder set in newView.
            holder.friendNameView.setText(member.getListDisplayHandle(app, false));
            holder.avatar.setImageUrl(null, app.getImageLoader());
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // New-friend headers have fixed text, so a recycled one is returned untouched; alphabetic
        // headers must have their letter reset on reuse.
        if (position < newFriendCount) {
            if (convertView != null && (!NEW_HEADER_TAG.equals(convertView.getTag()))) {
                convertView = null;
            }
            if (convertView != null) {
                return convertView;
            }
            convertView = mLayoutInflater.inflate(R.layout.list_section_divider_new, parent, false);
            convertView.setTag(NEW_HEADER_TAG);
            ((TextView) convertView.findViewById(android.R.id.title))
                    .setText(mContext.getString(R.string.new_friend_header));
        } else {
            if (convertView != null && (!HEADER_TAG.equals(convertView.getTag()))) {
                convertView = null;
            }
            if (convertView != null) {
                ((TextView)convertView).setText(getHeader(position));
                return convertView;
            }
            convertView = mLayoutInflater.inflate(R.layout.list_section_divider_solid_alt, parent, false);
            ((TextView)convertView).setText(getHeader(position));
            convertView.setTag(HEADER_TAG);
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        if (position < newFriendCount) {
            return 0;
        }
        // Header ids group rows: 0 for new friends, otherwise the character code of the header
        // letter. For example, "anna" gives "A" and id 65, so all A names share one sticky header.
        return getHeader(position).charAt(0);
    }

    public String getHeader(int position) {
        if (position < newFriendCount) {
            return mContext.getString(R.string.new_friend_header);
        }
        // A single space is the fallback when the row is missing or its name is empty.
        String header = " ";
        Cursor cursor = getItem(position);
        if (cursor != null && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
            String displayName = cursor.getString(
                    cursor.getColumnIndex("display_name"));
            if (!TextUtils.isEmpty(displayName)) {
                header = displayName.toUpperCase().substring(0, 1);
                // Any first character with a code below that of 'A', such as a digit or '(', falls
                // under "#"; for example, "3rd" gives "#".
                if (header.charAt(0) < 65) {
                    header = "#";
                }
            }
        }
        return header;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == null) {
            return super.swapCursor(null);
        }
        // Leading rows without an "in_visible_group" column are new friends
        newFriendCount = 0;
        // getColumnIndex is checked again on each row, so counting stops at the first row whose
        // columns include in_visible_group. A cursor whose columns are the same on every row
        // yields either zero or all rows.
        if (newCursor.moveToFirst() && newCursor.getColumnIndex("in_visible_group") < 0) {
            do {
                newFriendCount++;
            } while (newCursor.moveToNext() && newCursor.getColumnIndex("in_visible_group") < 0);
        }
        mListView.setFastScrollEnabled(false);
        mListView.setFastScrollEnabled(true);
        Cursor oldCursor = super.swapCursor(newCursor);
        // This reads the new cursor, because super.swapCursor has already run.
        String newId = getSelectionId(selectionPosition);
        // With no earlier selection, the first row is selected. If the row at the old position now
        // has a different id, only its check mark is cleared; if it is unchanged, the selection is
        // reapplied so the list shows it checked again.
        if (TextUtils.isEmpty(selectionId)) {
            setSelected(0);
        } else if (!selectionId.equals(newId)) {
            if (UIUtils.isHoneycomb()) {
                mListView.setItemChecked(mListView.getHeaderViewsCount() + selectionPosition, false);
            }
        } else {
            setSelected(selectionPosition);
        }
        // CursorAdapter.swapCursor does not close the old cursor, so closing it is left to the
        // caller.
        return oldCursor;
    }

    public int getNewFriendCount() {
        return newFriendCount;
    }

    /**
     * Per-row cache stored as the item view's tag; position and id are rewritten on every getView
     * and bind.
     */
    static class ViewHolder {
        int position;
        NetworkImageView avatar;
        ImageView badge;
        TextView friendNameView;
        String id;
    }
}
