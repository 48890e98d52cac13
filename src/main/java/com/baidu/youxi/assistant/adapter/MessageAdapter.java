/*
 * Binds stored Message objects to list rows that show text, IP, address and publish time, each
 * with a delete button. A row's delete button carries its message uuid as a tag; tapping it copies
 * that uuid into mMessageUUID and shows the single confirm dialog built in the constructor. On
 * confirm, the adapter removes the matching message from mDataList, saves the list with SpConfig,
 * and either refreshes itself or, once the list is empty, calls initData on each open
 * MessageActivity. The dialog and mMessageUUID are shared by every row, so a confirm always acts
 * on the row tapped last.
 */
package com.baidu.youxi.assistant.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.activity.MessageActivity;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.model.pojo.Message;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.util.DeviceUtil;
import com.baidu.youxi.assistant.view.CustomDialog;

public class MessageAdapter extends AbsListAdapter<Message> {

    private Context mContext;
    /**
     * Created once in the constructor and reused by every row's delete button.
     */
    private CustomDialog mDeleteDlg;
    /**
     * Uuid of the row whose delete button was tapped last; the confirm handler reads it.
     */
    private String mMessageUUID;

    public MessageAdapter(Context context) {
        mContext = context;
        mDeleteDlg = new CustomDialog(context);
        mDeleteDlg.setMessage(context.getString(R.string.dialog_msg_delete_message));
        mDeleteDlg.getConfirmBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatService.onEvent(mContext, EventId.MESSAGE_EVENT_DELETE_CONFIRM, "");
                // 删除条
                for (Message message : mDataList) {
                    if (message.getUuid().equals(mMessageUUID)) {
                        mDataList.remove(message);
                        break;
                    }
                }
                // 更新
                SpConfig.writeMessageList(mDataList);

                // An empty list is not refreshed here; each MessageActivity found by class name in
                // ActivityManager's list gets initData called instead.
                if (mDataList.size() == 0) {
                    for (Activity activity : ActivityManager.getInstance().getActivityList()) {
                        if (activity.getClass().getName().equals(MessageActivity.class.getName())) {
                            ((MessageActivity) activity).initData();
                        }
                    }
                } else {
                    notifyDataSetChanged();
                }
                mDeleteDlg.cancel();
            }
        });

        mDeleteDlg.getCancelBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatService.onEvent(mContext, EventId.MESSAGE_EVENT_DELETE_CANCEL, "");
                mDeleteDlg.cancel();
            }
        });

    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up child views only for a new row; recycled rows reuse the holder
        // kept in the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.layout_message_item, null);
            holder.messageTV = (TextView) convertView.findViewById(R.id.message_item_tv_message);
            holder.ipTV = (TextView) convertView.findViewById(R.id.message_item_tv_ip);
            holder.addressTV = (TextView) convertView.findViewById(R.id.message_item_tv_address);
            holder.publishTimeTV = (TextView) convertView
                    .findViewById(R.id.message_item_tv_publish_time);
            holder.bottomRL = (RelativeLayout) convertView.findViewById(R.id.message_item_rl_bottom);
            holder.deleteBtn = (Button) convertView.findViewById(R.id.message_item_btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // 动态设置margin值
        if (!mDataList.isEmpty()) {
            // Only the last row is given a 10 dp bottom margin; a recycled view loses it again.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.bottomRL
                    .getLayoutParams();
            // With 5 messages, position 4 gets dip2px(10) as its bottom margin and positions 0 to
            // 3 get 0.
            lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin,
                    position == mDataList.size() - 1 ? DeviceUtil.dip2px(mContext, 10) : 0);
            holder.bottomRL.setLayoutParams(lp);
        }

        Message message = mDataList.get(position);
        if (message != null) {
            holder.messageTV.setText(message.getMessage());
            holder.ipTV.setText(mContext.getString(R.string.string_ip, message.getIp()));
            holder.addressTV.setText(mContext.getString(R.string.string_address,
                    message.getAddress()));
            holder.publishTimeTV.setText(mContext.getString(R.string.string_publish_time,
                    message.getPublishTime()));
            // The uuid travels on the button itself, so the listener needs no position, and
            // recycled rows carry the uuid of their current message.
            holder.deleteBtn.setTag(message.getUuid());
        }

        // 删除按钮点击事件
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StatService.onEvent(mContext, EventId.MESSAGE_EVENT_DELETE, "");
                // String.valueOf turns a null tag into the text "null", which matches no uuid in
                // the confirm loop.
                mMessageUUID = String.valueOf(v.getTag());
                mDeleteDlg.show();
            }
        });

        return convertView;
    }

    /**
     * Caches the child views of one inflated row so that rebinding needs no findViewById calls.
     */
    static class ViewHolder {
        TextView messageTV;
        TextView ipTV;
        TextView addressTV;
        TextView publishTimeTV;
        RelativeLayout bottomRL;
        Button deleteBtn;
    }
}
