/*
 * Binds each LorlavelMember to a row using the view-holder pattern, inflating lorlavel_member only
 * when no row is recycled. fillLorlavelMemberView asks the app's contacts for the member's
 * contact, which can come back at once or later through a callback. A contact that is ready fills
 * the name and avatar immediately; otherwise the display handle and placeholder show until the
 * callback fills them. The member stored in holder.tag guards the late callback, so a row reused
 * for another member keeps its own data.
 */
package com.lorlavel.tplib.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.lorlavel.tplib.BaseApp;
import com.lorlavel.tplib.R;
import com.lorlavel.tplib.model.BaseContacts;
import com.lorlavel.tplib.model.Contacts;
import com.lorlavel.tplib.model.LorlavelMember;
import com.lorlavel.tplib.model.TextPlusAPI;
import com.lorlavel.tplib.util.Objects;

import java.util.List;

/**
 * Lists LorlavelMember rows, showing the contact's name and avatar when a contact is known and the
 * member's display handle otherwise.
 */
public class LorlavelMemberAdapter extends ArrayAdapter<LorlavelMember> {

    private BaseApp app;
    private LayoutInflater mLayoutInflater;

    public LorlavelMemberAdapter(Context context, List<LorlavelMember> objects) {
        // Resource 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's view code.
        super( context, 0, objects );

        // The application object must be a BaseApp, otherwise this cast throws.
        app = (BaseApp) context.getApplicationContext();

        mLayoutInflater = LayoutInflater.from( context );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if ( convertView == null ) {
            convertView = mLayoutInflater.inflate( R.layout.lorlavel_member, parent, false );

            holder = new ViewHolder();
            holder.avatarView = (NetworkImageView) convertView.findViewById( R.id.avatar );
            // Set once at inflation; recycled rows keep both placeholders.
            holder.avatarView.setDefaultImageResId( R.drawable.placeholder_small );
            holder.avatarView.setErrorImageResId( R.drawable.placeholder_small );

            holder.nicknameView = (TextView) convertView.findViewById( R.id.lorlavel_member_nickname );

            holder.usernameView = (TextView) convertView.findViewById( R.id.lorlavel_member_username );

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final LorlavelMember member = getItem( position );
        fillLorlavelMemberView( holder, member );

        return convertView;
    }

    private class ViewHolder {
        public NetworkImageView avatarView;
        public TextView nicknameView;
        public TextView usernameView;

        /**
         * Holds the member last bound to this row, which the contact callback compares against.
         */
        public Object tag;
    }

    private void fillLorlavelMemberView( final ViewHolder holder, final LorlavelMember member ) {
        holder.tag = member;

        // Both the returned contact and the callback data are treated as missing when they are
        // null or equal to Contacts.NULL_CONTACT.
        Contacts.Contact contact = app.getContacts().getContact(
            member,
            new TextPlusAPI.DataCallback<Contacts.Contact>() {
                @Override
                public void callback(Contacts.Contact data) {
                    // If the row was rebound while the lookup was pending, tag now holds a
                    // different member and this result is dropped.
                    if ( holder.tag.equals( member ) &&
                         data != null && !Contacts.NULL_CONTACT.equals( data ) ) {
                        holder.nicknameView.setText( data.name );

                        holder.avatarView.setImageUrl(
                            Objects.toString(
                                BaseContacts.getContactImageUri(
                                    app,
                                    data.memberId, data.id, data.avatarUrl, false
                                )
                            ),
                            app.getImageLoader()
                        );
                    }
                }
            }
        );

        if ( contact != null && !Contacts.NULL_CONTACT.equals( contact ) ) {
            holder.nicknameView.setText( contact.name );

            holder.avatarView.setImageUrl(
                    Objects.toString(
                            BaseContacts.getContactImageUri(
                                    app,
                                    contact.memberId, contact.id, contact.avatarUrl, false
                            )
                    ),
                    app.getImageLoader()
            );
        } else {
            // Also clears any avatar URL left from a recycled row so the default placeholder
            // shows.
            holder.nicknameView.setText( member.getListDisplayHandle( app, false ) );

            holder.avatarView.setImageUrl( null, app.getImageLoader() );
        }

        // Set on every path, whether or not a contact was found.
        holder.usernameView.setText( Objects.toString( member.getUsername() ) );
    }
}
