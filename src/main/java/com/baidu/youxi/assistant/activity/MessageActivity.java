/*
 * Shows the message list stored through SpConfig in a ListView, or an empty-state text when none
 * is stored; the back button is the only control.
 */
package com.baidu.youxi.assistant.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.adapter.MessageAdapter;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.model.pojo.Message;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.superclass.BaseActivity;

import java.util.ArrayList;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

    private Button mBackBtn;
    private ListView mMessageLV;
    private TextView mNoMessageTV;

    private MessageAdapter mAdapter;
    private ArrayList<Message> mMessageList;

    /**
     * Clears the shared image cache before inflating the layout and enables the slide-back
     * gesture.
     */
    @Override
    public void setContentView() {
        ImageCache.clearCache();
        setContentView(R.layout.activity_message);
        setCanSlideBack(true);
    }

    @Override
    public void initStaticData() {

    }

    @Override
    public void initData() {
        mAdapter = new MessageAdapter(this);
        mMessageLV.setAdapter(mAdapter);
        // The stored list is cast to ArrayList, and null is replaced by an empty list so that the
        // adapter and the size check below always receive a list.
        mMessageList = (ArrayList<Message>) SpConfig.readMessagesList();
        if (mMessageList == null) {
            mMessageList = new ArrayList<Message>();
        }
        mAdapter.addDataList(mMessageList);
        // With zero messages the list view is removed from the layout (GONE) and the empty-state
        // text is shown instead.
        if (mMessageList.size() == 0) {
            mNoMessageTV.setVisibility(View.VISIBLE);
            mMessageLV.setVisibility(View.GONE);
        } else {
            mNoMessageTV.setVisibility(View.GONE);
            mMessageLV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initView() {
        mBackBtn = (Button) findViewById(R.id.btn_back);
        mMessageLV = (ListView) findViewById(R.id.message_lv_message);
        mNoMessageTV = (TextView) findViewById(R.id.message_tv_no_message);
    }

    @Override
    public void initListener() {
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mBackBtn == v) {
            goToBackActivity();
        }
    }

}
