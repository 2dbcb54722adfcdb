/*
 * Lists the members stored on a device. Each row shows name, nickname and upper-cased gender, plus
 * a delete button. Pressing delete builds a warning dialog, and confirming it sends a delete
 * request for that member's user_seq through the application's Volley request queue. A result_code
 * of "200" removes the member from the held list and refreshes the rows. Any other code, or a
 * network error, shows an error dialog. The adapter holds the caller's list object itself, so
 * removals are visible to the caller.
 */
package com.calbetro.wellet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calbetro.wellet.apis.SimpleJSONRequest;
import com.calbetro.wellet.common.ServerConfig;
import com.calbetro.wellet.common.WelletApplication;
import com.calbetro.wellet.entities.CommonEntity;
import com.calbetro.wellet.entities.UserListInfoEntity;
import com.calbetro.wellet.views.SimpleMessageDialog;
import com.calbetro.wellet.views.SimpleMessageDialogOK;
import com.calbetro.welletbluetooth.R;

import java.util.ArrayList;

public class DeviceMemberAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<UserListInfoEntity.UserInfo> members;

    /**
     * Stores the list by reference without copying. A null list is allowed and gives an empty
     * view.
     */
    public DeviceMemberAdapter(Context context, ArrayList<UserListInfoEntity.UserInfo> members) {
        this.mContext = context;
        this.members = members;
    }

    public void setMembers(ArrayList<UserListInfoEntity.UserInfo> members) {
        this.members = members;
    }

    @Override
    public int getCount() {
        return members == null ? 0 : members.size();
    }

    @Override
    public UserListInfoEntity.UserInfo getItem(int position) {
        return members == null ? null : members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent
                    .getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_device_member, null);

            viewHolder = new ViewHolder();
            viewHolder.name = (TextView)convertView.findViewById(R.id.device_member_name_textview);
            viewHolder.deleteBtn = (Button) convertView.findViewById(R.id.device_member_delete_button);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // getItem guards against a null list, after which the member is read from members at the
        // same position.
        if(getItem(position) != null){
            final UserListInfoEntity.UserInfo item = members.get(position);
            // user_gender must be non-null because toUpperCase is called on it directly. For
            // example, a gender of "f" gives a label like "A(B, F)".
            viewHolder.name.setText(item.user_name + "(" + item.user_nickname + ", " + item.user_gender.toUpperCase() + ")");
            // A new listener replaces the one a recycled row carried, so the button acts on the
            // member bound in this call.
            viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SimpleMessageDialog(
                            mContext,
                            mContext.getString(R.string.device_delete_account_warning_message),
                            mContext.getString(R.string.common_warning)) {
                        @Override
                        public void onOKClicked() {
                            // Runs only after OK in the warning dialog, with the member this row
                            // showed when it was bound.
                            deleteAccount(item.user_seq, item);
                        }
                    };
                }
            });
        }

        return convertView;
    }

    /**
     * Shared by both failure paths. Its OK handler does nothing.
     */
    private void showDeleteAccountErrorDialog() {
        new SimpleMessageDialogOK(
                mContext,
                "Error",
                "Error") {
            @Override
            public void onOKClicked() {
            }
        };
    }

    /**
     * id fills the DELETE_ACCOUNT URL template. item is kept so the success path can remove that
     * exact entry.
     */
    private void deleteAccount(int id, final UserListInfoEntity.UserInfo item) {
        Response.Listener<CommonEntity> listener_delete_account = new Response.Listener<CommonEntity>() {
            @Override
            public void onResponse(CommonEntity commonEntity) {
                // Only the string "200" counts as success. Calling equals on the constant means a
                // null result_code takes the error branch instead of throwing.
                if ("200".equals(commonEntity.result_code)) {
                    // Removes that member, wherever it now sits, from the same list object the
                    // caller handed in, so the caller's list shrinks too.
                    members.remove(item);
                    notifyDataSetChanged();
                }
                else {
                    showDeleteAccountErrorDialog();
                }
            }
        };

        Response.ErrorListener errorListener_delete_account = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showDeleteAccountErrorDialog();
            }
        };

        String url = String.format(ServerConfig.DELETE_ACCOUNT, id);

        SimpleJSONRequest<CommonEntity> mSimpleJSONRequest = new SimpleJSONRequest<>(
                url,
                CommonEntity.class,
                null,
                listener_delete_account,
                errorListener_delete_account);

        // 5 s timeout, no retries
        mSimpleJSONRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                0,
                0.0F));

        // The request runs asynchronously. Volley delivers the result to the listeners above on
        // the main thread by default, which is where notifyDataSetChanged is then called.
        WelletApplication.getApplication().getRequestQueue().add(mSimpleJSONRequest);
    }

    private class ViewHolder {
        public TextView name;
        public Button deleteBtn;
    }
}
