/*
 * Shows the signed-in user's profile (nickname, VIP and gold badges, growth and score values,
 * bound phone) from locally saved user and member info plus a phone query, and lets the user log
 * out or replace the avatar. The avatar flow chains activity results: the camera (request 100)
 * writes the big portrait file behind mImageUri, which is then cropped in place (102), while the
 * album picker (101) is asked to crop into the same file. Both paths end in uploadPortrit, which
 * derives a 90x90 small file and sends both files. On success onHttpRecvOK evicts the old cached
 * icon, and one second later mHandler redraws the icon and refreshes MainActivity.
 */
package com.baidu.youxi.assistant.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.baidu.youxi.assistant.R;
import com.baidu.youxi.assistant.api.APIManager;
import com.baidu.youxi.assistant.command.GetImageRequest;
import com.baidu.youxi.assistant.command.GetImageResponse;
import com.baidu.youxi.assistant.command.HttpDataRequest;
import com.baidu.youxi.assistant.command.HttpDataResponse;
import com.baidu.youxi.assistant.command.HttpTagDispatch;
import com.baidu.youxi.assistant.config.EventId;
import com.baidu.youxi.assistant.http.HttpEngine;
import com.baidu.youxi.assistant.manager.ActivityManager;
import com.baidu.youxi.assistant.manager.ImageCache;
import com.baidu.youxi.assistant.model.ImageResult;
import com.baidu.youxi.assistant.model.ImageType;
import com.baidu.youxi.assistant.model.pojo.MemberInfo;
import com.baidu.youxi.assistant.model.pojo.Phone;
import com.baidu.youxi.assistant.model.pojo.UploadPortrit;
import com.baidu.youxi.assistant.model.pojo.UserInfo;
import com.baidu.youxi.assistant.receiver.NetStatusReceiver;
import com.baidu.youxi.assistant.sharepreference.SpConfig;
import com.baidu.youxi.assistant.superclass.BaseActivity;
import com.baidu.youxi.assistant.task.TaskManager;
import com.baidu.youxi.assistant.util.BitmapUtil;
import com.baidu.youxi.assistant.util.FileUtil;
import com.baidu.youxi.assistant.util.ImageCacheNameUtil;
import com.baidu.youxi.assistant.util.InfoConfigUtil;
import com.baidu.youxi.assistant.view.CustomDialog;
import com.baidu.youxi.assistant.view.CustomProgressDialog;
import com.baidu.youxi.assistant.view.ImagePickerDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * 用户中心 界面
 * 
 */
public class SelfCenterActivity extends BaseActivity implements View.OnClickListener,HttpDataResponse{
	
	/**
	 * Message code posted after a successful upload; mHandler's switch matches on it.
	 */
	private final int MSG_UPLOAD_PORTRIT_SUCCESS = 1;
	
	/**
	 * Set in setContentView to the most recently created instance; nothing here clears it.
	 */
	public static SelfCenterActivity mInstance;
	
	private Button mBackBtn;
	
	private Button mMessageBtn;
	
	private Button mLogOutBtn;
	
	private RelativeLayout mUserIconRL;
	
	private RelativeLayout mNickNameRL;
	
	private RelativeLayout mMobileRL;
	
	private TextView mNickNameTV;
	
	private TextView mMobileTV;
	
	private TextView mGrowthValueTV;
	
	private TextView mScoreValueTV;
	
	private ImageView mUserIconIV;
	
	private ImageView mVipLevelIV;
	
	private ImageView mGoldLevelIV;
	
	private CustomDialog mLogOutDlg;
	
	private ImagePickerDialog mImagePickerDialog;
	
	private CustomProgressDialog mProgressDialog;
	
	private View mMobileLineV;
	
	private MemberInfo mMemberInfo;
	
	private UserInfo mUserInfo;
	
	/**
	 * File-scheme uri of the big portrait file, built by initPortritFile; the camera, crop and
	 * album intents all write to it, and the handler decodes it after an upload.
	 */
	private Uri mImageUri;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOAD_PORTRIT_SUCCESS:
				
				// Decodes the uploaded big file again to redraw the icon; if decoding fails the
				// bitmap is null and the image view is cleared.
				Bitmap bitmap = decodeUriAsBitmap(mImageUri);
				mUserIconIV.setImageBitmap(bitmap);
				
				// Every tracked MainActivity reloads its data so the new avatar appears there too;
				// classes are matched by exact name.
				for(Activity activity : ActivityManager.getInstance().getActivityList()){
					if(activity.getClass().getName().equals(MainActivity.class.getName())){
						MainActivity mainActivity = (MainActivity) activity;
						mainActivity.initData();
					}
				}
				
				break;
			default:
				break;
			}
		}
	};
    
    @Override
    public void setContentView() {
    	//清空ImageCache
    	ImageCache.clearCache();
    	setContentView(R.layout.activity_self_center);
    	setCanSlideBack(true);
		mInstance = this;
    }

    @Override
    public void initStaticData() {

    }

    /**
     * Requires initView to have run first, because both dialogs created there are dereferenced
     * here. Saved info is read only when SpConfig reports a login, and either object may come back
     * null, leaving its part of the layout as inflated. The phone query and the portrait file
     * setup run even when the user is not logged in.
     */
    @Override
    public void initData() {

    	//初始化log out dlg 提示框文案
    	mLogOutDlg.setMessage(getString(R.string.dialog_msg_logout));
    	mProgressDialog.setMessage(getString(R.string.dialog_msg_uploading_portrit));
    	
    	//读取userinfo, memberinfo 本地序列化文件并显示
    	boolean isLogin = SpConfig.isLogin();
    	if(isLogin){
    		mUserInfo = InfoConfigUtil.ReadUserInfo();
    		mMemberInfo = InfoConfigUtil.ReadMemberInfo();
    		
    		if(mUserInfo != null){
    			initUserViewByUserInfo(mUserInfo);
    		}
    		if(mMemberInfo != null){
    			initUserViewByMemberInfo(mMemberInfo);
    		}
    	}
    	
    	//获取用户手机号
    	getUserMobile();
    	//初始化头像文件临时存储路径
		initPortritFile();
    }
    
	/**
	 * 初始化头像临时存储文件路径
	 */
	private void initPortritFile() {
		
		// true selects the big portrait path and false the small one; both files are prepared
		// ahead of the capture, crop and upload steps.
		String bigFilePath = ImageCacheNameUtil.getPortritImageFileName(true);
		String smallFilePath = ImageCacheNameUtil.getPortritImageFileName(false);

		// A failure to create either file is only printed, and mImageUri is still built below.
		try {
			FileUtil.makeDIRAndCreateFile(bigFilePath);
			FileUtil.makeDIRAndCreateFile(smallFilePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Builds a file-scheme uri from the raw path; every capture, crop and album intent below
		// uses it as its output.
		mImageUri = Uri.parse("file://" + bigFilePath);
	}
    
    /**
     * 获取用户手机号
     */
    private void getUserMobile() {
		
		// The reply arrives in onHttpRecvOK tagged QUERY_PHONE, where the mobile row is shown or
		// left as it is.
		HttpDataRequest dataRequest = APIManager.getInstance().queryPhone();
        TaskManager.startHttpDataRequset(dataRequest, this);
	}
	
	/**
	 * 根据获取的memberinfo更新相应ui控件
	 */
	private void initUserViewByMemberInfo(MemberInfo memberInfo){
		
		// Integer.valueOf throws NumberFormatException for a null or non-numeric result code, so
		// the member info must carry a numeric code.
		int resultCode = Integer.valueOf(memberInfo.getResultCode());
		String level = "0";
		String growth = memberInfo.getGrowth();
		String score = memberInfo.getScore();
		boolean isMember = false;
		boolean isAnnual = false;
		
		// The result code picks the badge state. -2 keeps level 0 and grey. -3 takes the level but
		// stays grey. 1 or 2 mark a member, annual when getAnnual is non-zero. -1 and any other
		// code keep level 0 and grey.
		switch(resultCode){
		case -2 :
			break;
		case -3 :
			level = memberInfo.getLevel();
			break;
		case 1:
		case 2:
			level = memberInfo.getLevel();
			if(Integer.valueOf(memberInfo.getAnnual()) == 0){
				isAnnual = false;
			}else{
				isAnnual = true;
			}
			isMember = true;
			break;
		case -1:
			isAnnual = false;
			break;
		default:
			break;
		}
		
		// Example: code 1 with level "3" and annual "1" gives icon_gold3_annual; code 2 with
		// annual "0" gives icon_gold3; code -3 with level "3" gives icon_gold3_gray; code -2 gives
		// icon_gold0_gray.
		String resName = "icon_gold"+ level;
		//非会员显示灰色icon: icon_gold0_gray
		//会员显示亮色icon: icon_gold0, 年费会员: icon_gold0_annual
		if(!isMember){
			resName += "_gray";
		}else{
			if(isAnnual){
				resName += "_annual";
			}
		}
		// getIdentifier looks the drawable up by name at run time and returns 0 when no drawable
		// has that name.
		int rid = getResources().getIdentifier(resName, "drawable", getPackageName());
		mGoldLevelIV.setImageResource(rid);
		
		// A missing growth or score shows as "0".
		mGrowthValueTV.setText(growth == null ? "0" : growth);
		mScoreValueTV.setText(score == null ? "0" : score);
	}

	/**
	 * 根据获取的userinfo更新相应ui控件
	 */
	private void initUserViewByUserInfo(UserInfo userInfo){
		
		String nickName = userInfo.getNickName();
		String vipLevel = userInfo.getVipLevel();
		// getPicture() is dereferenced, so the user info must carry a picture. Its big url is
		// requested here as the small image and is later used as the cache key removed after an
		// upload.
		String userIconUrl = userInfo.getPicture().getBig();
		
		mNickNameTV.setText(nickName);
		// vipLevel "-1" maps to icon_vip0_gray, and any other number n maps to icon_vipn, for
		// example "2" to icon_vip2. A non-numeric level throws NumberFormatException.
		if(Integer.valueOf(vipLevel)==-1){
			int rid = getResources().getIdentifier("icon_vip0_gray", "drawable", getPackageName());
			mVipLevelIV.setImageResource(rid);
		}else{
			int rid = getResources().getIdentifier("icon_vip"+vipLevel, "drawable", getPackageName());
			mVipLevelIV.setImageResource(rid);
		}
		
		//从缓存读取头像图片，若图片在缓存中不存在则去网络请求
		GetImageRequest imageRequest = new GetImageRequest();
		imageRequest.setGzip(false);
        imageRequest.setTag(ImageType.SMALL_IMAGE);
        imageRequest.setUrl(userIconUrl);
        
        // A bitmap available immediately comes back in the returned result and is set by the check
        // below; one delivered later is set in onImageRecvOK. An error leaves the current icon in
        // place.
        ImageResult imageResult = TaskManager.startSmallImageTask(imageRequest, new GetImageResponse() {
			
			@Override
			public void onImageRecvOK(ImageType imageType, Object tag,
					Bitmap bitmap, String filePath) {
				mUserIconIV.setImageBitmap(bitmap);
			}
			
			@Override
			public void onImageRecvError(ImageType imageType, Object tag,
					int errorCode) {
				
			}
		});
        
		if(imageResult != null 
				&& imageResult.isResultOK() 
				&& imageResult.getRetBitmap() != null){
			mUserIconIV.setImageBitmap(imageResult.getRetBitmap());
		}
	}


	/**
	 * The three dialogs must exist before initData sets their messages and before initListener
	 * attaches to their buttons.
	 */
	@Override
    public void initView() {
		
		//初始化log_out dlg
		mLogOutDlg = new CustomDialog(this);
		
		//初始化picker dlg
		mImagePickerDialog = new ImagePickerDialog(this);
		
		//初始化progress dlg
		mProgressDialog = new CustomProgressDialog(this);
		
		mBackBtn = (Button)findViewById(R.id.btn_back);
    	mMessageBtn = (Button)findViewById(R.id.btn_message);
    	mLogOutBtn = (Button)findViewById(R.id.self_center_btn_logout);
    	mNickNameTV = (TextView)findViewById(R.id.self_center_tv_nick_name);
    	mMobileTV = (TextView)findViewById(R.id.self_center_tv_mobile);
    	mGrowthValueTV = (TextView)findViewById(R.id.self_center_tv_growth_value);
    	mScoreValueTV = (TextView)findViewById(R.id.self_center_tv_score_value);
    	mUserIconIV = (ImageView)findViewById(R.id.self_center_iv_user_icon);
    	mVipLevelIV = (ImageView)findViewById(R.id.self_center_iv_vip_level);
    	mGoldLevelIV = (ImageView)findViewById(R.id.self_center_iv_gold_level);
    	mUserIconRL = (RelativeLayout)findViewById(R.id.self_center_rl_user_icon);
    	mNickNameRL = (RelativeLayout)findViewById(R.id.self_center_rl_nick_name);
    	mMobileRL = (RelativeLayout)findViewById(R.id.self_center_rl_mobile);
    	mMobileLineV = findViewById(R.id.self_center_v_line_mobile);
    }

    @Override
    public void initListener() {
    	mBackBtn.setOnClickListener(this);
    	mMessageBtn.setOnClickListener(this);
    	mLogOutBtn.setOnClickListener(this);
    	// The dialog's own buttons report to this activity's onClick, which tells them apart by
    	// reference.
    	mLogOutDlg.getConfirmBtn().setOnClickListener(this);
    	mLogOutDlg.getCancelBtn().setOnClickListener(this);
    	mUserIconRL.setOnClickListener(this);
    	mNickNameRL.setOnClickListener(this);
    	// The camera and album buttons also report here; onClick matches them against getCameraBtn
    	// and getAlbumBtn.
    	mImagePickerDialog.setOnCameraClickListener(this);
    	mImagePickerDialog.setOnAlbumClickListener(this);
    	//如果手机号不是绑定态,手机号则可以点击进入更改界面
    	if( !SpConfig.isPass()){
    		mMobileRL.setOnClickListener(this);
    	}
    }
    
	/**
	 * Views are compared by reference in order. The mobile branch can only fire when initListener
	 * attached its listener, that is, when SpConfig.isPass() was false.
	 */
	@Override
	public void onClick(View v) {
		
		if(v == mBackBtn){
			
			//返回上一界面
			goToBackActivity();
			
		}else if(v == mMessageBtn){
			
			if(SpConfig.isLogin()){
				StatService.onEvent(this, EventId.MESSAGE_EVENT_CLICK_1, "");
				goToActivity(new Intent(this,MessageActivity.class),false);
				overridePendingTransition(R.anim.slide_in_from_right,R.anim.scale_out);
			}else{
				goToActivity(new Intent(this,LoginActivity.class),false);
			}
			
		}else if(v == mLogOutBtn){
			
			StatService.onEvent(this, EventId.LOGOUT_EVENT_FROM_SELF_CENTER, "");
			//弹出Log out dialog
			mLogOutDlg.show();
			
		}else if(v == mLogOutDlg.getConfirmBtn()){
			
			StatService.onEvent(this, EventId.LOGOUT_EVENT_SELF_CENTER_CONFIRM, "");
			//退出登录
			mLogOutDlg.cancel();
			
			// logOut finishes every tracked activity other than MainActivity, so the dialog is
			// cancelled first.
			logOut();
			
		}else if(v == mLogOutDlg.getCancelBtn()){
			
			StatService.onEvent(this, EventId.LOGOUT_EVENT_SELF_CENTER_CANCEL, "");
			//取消本次操作
			mLogOutDlg.cancel();
			
		}else if(v == mUserIconRL){
			StatService.onEvent(this, EventId.UPLOAD_PORTRIT_EVENT_CLICK, "");
			//上传头像
			mImagePickerDialog.show();
			
		}else if(v == mImagePickerDialog.getCameraBtn()){
			StatService.onEvent(this, EventId.UPLOAD_PORTRIT_EVENT_BY_CAMERA, "");
			mImagePickerDialog.cancel();
			startCameraActivity();
			
		}else if(v == mImagePickerDialog.getAlbumBtn()){
			StatService.onEvent(this, EventId.UPLOAD_PORTRIT_EVENT_BY_ALBUM, "");
			mImagePickerDialog.cancel();
			startAlbumActivity();
			
		}else if(v == mNickNameRL){
			StatService.onEvent(this, EventId.UPDATE_NICK_NAME_EVENT_CLICK, "");
			//更新昵称
			Intent intent = new Intent(this,NickNameUpdateActivity.class);
			// Passes the current nickname to the editor, or null when no user info was loaded.
			intent.putExtra("nick_name", mUserInfo != null ? mUserInfo.getNickName() : null);
			goToActivity(intent,false);
			overridePendingTransition(R.anim.slide_in_from_right,R.anim.scale_out);
			
		}else if(v == mMobileRL){
			//更新手机
			StatService.onEvent(this, EventId.UPDATE_MOBILE_EVENT_CLICK, "");
			goToActivity(new Intent(this,MobileUpdateActivity.class),false);
			overridePendingTransition(R.anim.slide_in_from_right,R.anim.scale_out);
		}
	}
	
	/**
	 * 退出操作
	 */
	private void logOut() {
		
		//首先退出Main界面的登录，然后关闭除Main界面之外的所有界面，再退回到Main界面（Main界面仅有显示变化）
		for(Activity activity : ActivityManager.getInstance().getActivityList()){
			// Names are compared exactly, so only MainActivity itself, not a subclass, is logged
			// out. This pass runs before any activity is finished.
			if(activity.getClass().getName().equals(MainActivity.class.getName())){
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.logOut();
			}
		}
		
		//杀死所有非Main界面
		for(Activity activity : ActivityManager.getInstance().getActivityList()){
			// Every other tracked activity is finished, which can include this one before
			// goToBackActivity runs.
			if(!activity.getClass().getName().equals(MainActivity.class.getName())){
				activity.finish();
			}
		}
		
		//返回主界面
		goToBackActivity();
	}
	
	/**
	 * 接受HttpRequest 回报返回的正确结果
	 *
	 * @param type     http回报类型
	 * @param extra    发出的请求
	 * @param result   http回报返回的结果(序列化后的对象)
	 */
	@Override
	public void onHttpRecvOK(HttpTagDispatch.HttpTag type, Object extra, Object result) {

		// Replies are routed by tag: QUERY_PHONE comes from getUserMobile and UPLOAD_PORTRIT from
		// uploadPortrit.
		if (type == HttpTagDispatch.HttpTag.QUERY_PHONE) {
			
			//根据手机号绑定状态初始化手机号控件，显示手机号
	    	Phone phone = (Phone)result;
	    	// Result 1 shows the bound number and the row. 0 shows the unbound message only when
	    	// SpConfig.isPass() is false. Any other value leaves the row untouched. A non-numeric
	    	// result throws NumberFormatException.
	    	int resultCode = Integer.valueOf(phone.getResult());
	    	
	    	switch(resultCode)
	    	{
	    		case 1://绑定
	    			mMobileTV.setText(phone.getPhone());
	    			mMobileRL.setVisibility(View.VISIBLE);
	    			mMobileLineV.setVisibility(View.VISIBLE);
	    			break;
	    		case 0://未绑定
	    			if( !SpConfig.isPass()){
	    				mMobileTV.setText(getString(R.string.error_msg_unbind_mobile));
		    			mMobileRL.setVisibility(View.VISIBLE);
		    			mMobileLineV.setVisibility(View.VISIBLE);
	    			}
	    			break;
	    		default:
	    			break;
	    	}
		}else if(type == HttpTagDispatch.HttpTag.UPLOAD_PORTRIT){
			
			mProgressDialog.cancel();
			UploadPortrit uploadPortrit = (UploadPortrit)result;
			// Only 200 counts as success; any other result shows the failure toast.
			if(Integer.valueOf(uploadPortrit.getResult()) == 200){
				
				StatService.onEvent(this, EventId.UPLOAD_PORTRIT_EVENT_SUCCESS, "");
				// The old picture URL is used to evict the cached small icon, so the next load
				// fetches the new one.
				// Without the saved user info there is no old picture to evict.
				String userIconUrl = mUserInfo != null ? mUserInfo.getPicture().getBig() : null;
				
				// 清除stack中关于userIcon临时缓存图片
                if (userIconUrl != null && NetStatusReceiver.netStatus != 0) {
                    // Eviction and file deletion happen only when NetStatusReceiver.netStatus is
                    // non-zero and the old url is known; otherwise the old small icon stays
                    // cached.
                    TaskManager.removeImageCache(ImageCacheNameUtil.getSmallImageFileName(userIconUrl));
                    //删除本地缓存的头像文件
                    File file = new File(ImageCacheNameUtil.getSmallImageFileName(userIconUrl));
                    if(file.exists() && file.isFile()){
                    	file.delete();
                    }
                }
                
                showToast(getString(R.string.string_portrit_upload_success),Toast.LENGTH_SHORT);
				
				// 发送消息通知更新图片缓存(上传成功)
				mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_PORTRIT_SUCCESS, 1000);
			}else{
				StatService.onEvent(this, EventId.UPLOAD_PORTRIT_EVENT_FAILURE, "");
				showToast(getString(R.string.error_msg_portrit_upload_failure),Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 接受HttpRequest 回报返回的错误码
	 *
	 * @param type     http回报类型
	 * @param code     错误码
	 * @param msg      服务器的错误包
	 */
	@Override
	public void onHttpRecvError(HttpTagDispatch.HttpTag type, HttpEngine.HttpCode code, String msg) {
		
		// Only upload failures are reported to the user; a failed phone query leaves the mobile
		// row as laid out.
		if(type == HttpTagDispatch.HttpTag.UPLOAD_PORTRIT){
			
			StatService.onEvent(this, EventId.UPLOAD_PORTRIT_EVENT_FAILURE, "");
			mProgressDialog.cancel();
			showToast(getString(R.string.error_msg_portrit_upload_failure),Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onHttpRecvCancelled(HttpTagDispatch.HttpTag type) {
		
		if(type == HttpTagDispatch.HttpTag.UPLOAD_PORTRIT){
			
			// A cancelled upload is handled like a failed one: it is logged as a failure, the
			// progress dialog closes and the failure toast shows.
			StatService.onEvent(this, EventId.UPLOAD_PORTRIT_EVENT_FAILURE, "");
			mProgressDialog.cancel();
			showToast(getString(R.string.error_msg_portrit_upload_failure),Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled or failed results are dropped, so nothing is uploaded when the camera, picker
		// or cropper is dismissed.
		if(resultCode != Activity.RESULT_OK) return;
		
		switch(requestCode){
		
			// 100 is the camera shot written to mImageUri. It is cropped in place, and that crop
			// comes back as 102.
			case 100:
				cropImageUri(mImageUri);
				break;
			case 101:
				// A picker that ignores the crop and output extras returns the picked image's uri
				// instead; it is cut to the 180x180 square asked for and written to the big file.
				if(data != null && data.getData() != null && !data.getData().equals(mImageUri)){
					Bitmap picked = decodeUriAsBitmap(data.getData());
					if(picked != null){
						// Writes straight to the big file path. extractThumbnail centre-crops and
						// scales the picked image to 180x180 before it is saved as a JPEG at
						// quality 100.
						try (FileOutputStream out = new FileOutputStream(ImageCacheNameUtil.getPortritImageFileName(true))) {
							ThumbnailUtils.extractThumbnail(picked, 180, 180).compress(Bitmap.CompressFormat.JPEG, 100, out);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// mImageUri is set by initPortritFile during initData. The upload reads the big
				// file by its path, not through the uri.
				if(mImageUri != null){
					mProgressDialog.show();
					uploadPortrit();
				}
				break;
			// 102 is the crop result, whose output has already overwritten the big file.
			case 102:
		    	if(mImageUri != null){
		    		mProgressDialog.show();
		    		uploadPortrit();
		        }
				break;
			default:
				break;
		}
	}
	
	/**
	 * 上传图片
	 */
	private void uploadPortrit() {
		
		//最终得到的2个file文件
		String bigFilePath = ImageCacheNameUtil.getPortritImageFileName(true);
		String smallFilePath = ImageCacheNameUtil.getPortritImageFileName(false);
		//将大图压缩为90x90的小图
		Bitmap originalBitmap = BitmapUtil.getBitmapByPath(bigFilePath);
		// The big file is decoded and resized to 90x90, then written as the small JPEG at quality
		// 100.
		Bitmap inSampleSizeBitmap = BitmapUtil.bitmap2Resize(originalBitmap,90,90);
		
		boolean saved = false;
		File smallFile = new File(smallFilePath);
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(smallFile))) {
			inSampleSizeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			// saved becomes true only when compress and flush finish without an IOException.
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Both bitmaps are recycled whatever the outcome, because neither is used afterwards.
		BitmapUtil.recycled(originalBitmap);
		BitmapUtil.recycled(inSampleSizeBitmap);
		
		// A small file that could not be written is not uploaded.
		if(!saved){
			StatService.onEvent(this, EventId.UPLOAD_PORTRIT_EVENT_FAILURE, "");
			mProgressDialog.cancel();
			showToast(getString(R.string.error_msg_portrit_upload_failure),Toast.LENGTH_SHORT);
			return;
		}
		
		File bigAvatar = new File(bigFilePath);
		File smallAvatar = new File(smallFilePath);
		
		// Both files go in one request tagged UPLOAD_PORTRIT. Its result returns through
		// onHttpRecvOK, onHttpRecvError or onHttpRecvCancelled, and each of these closes the
		// progress dialog.
		HttpDataRequest dataRequest = APIManager.getInstance().updatePortrit(bigAvatar, smallAvatar);
        TaskManager.startHttpDataRequset(dataRequest, this);
	}
	
    /**
     * Opening through the content resolver accepts both file and content uris, and
     * try-with-resources closes the stream. Returns null on IOException or when BitmapFactory
     * cannot decode the data.
     */
    private Bitmap decodeUriAsBitmap(Uri imageUri){
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }
    
    /**
     * 调用camera设备，拍照
     */
    protected void startCameraActivity() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full photo to the big file instead of returning
		// a thumbnail in the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
		startActivityForResult(intent, 100);
	}
    
    /**
     * 从相册选取图片并裁剪
     */
    protected void startAlbumActivity() {
		
		// The extras ask the picker to crop a 1:1, 180x180 JPEG and write it to mImageUri instead
		// of returning it in the intent. Pickers that ignore them are handled in case 101 of
		// onActivityResult.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");// 发送裁剪信号
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        intent.putExtra("scale", true);// 去黑边
        intent.putExtra("return-data", false);
        intent.putExtra("output", mImageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", false);
        startActivityForResult(intent, 101);
	}
    
    /**
     * 裁剪图片，裁剪为适宜大小
     */
    private void cropImageUri(Uri uri) {
        // Reads and writes the same uri, so the cropped 180x180 image replaces the photo in the
        // big file; the result returns with request code 102.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");// 发送裁剪信号
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        intent.putExtra("scale", true);// 去黑边
        intent.putExtra("output", uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);// 关闭人脸检测
        startActivityForResult(intent, 102);
    }

}
