/*
 * Screen for a VPN-based firewall where the user marks installed apps to block, and turns
 * protection on or off. onCreate reads whether the VPN is enabled and wires the views. It then
 * loads the app lists on a background thread and posts to a handler, which binds the list and
 * picks the controls on the main thread. While the VPN is on, each check is saved at once;
 * otherwise all choices are saved together when the open button is pressed. When protection is
 * off, drags on PullToScaleLayout run a collapse animation and then an expand animation, and the
 * expand depends on positions the collapse stored in fields.
 */
package com.sybelia.network.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sybelia.network.R;
import com.sybelia.network.adapter.FirewallAppAdapter;
import com.sybelia.network.domain.NetControlInfo;
import com.sybelia.network.eventbus.message.EventVpnFirewall;
import com.sybelia.network.eventbus.message.RemoteEventSender;
import com.sybelia.network.manager.DensityUtils;
import com.sybelia.network.manager.FirewallAppManager;
import com.sybelia.network.manager.FirewallVpnController;
import com.sybelia.network.manager.NetControlManager;
import com.sybelia.network.utils.LogUtil;
import com.sybelia.network.view.ActionBar;
import com.sybelia.network.view.PullToScaleLayout;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 虚拟网络防火墙Activity界面
 */
public class FirewallAppListActivity extends BaseActivity
{
	/**
	 * Header block moved by both animations; its measured height minus collapsedHeightDp gives the
	 * distance the header and list travel.
	 */
	private View headerView;

	private View headDescView;

	/**
	 * Only linked to the header and list when the VPN is off; its drag callbacks start the
	 * animations.
	 */
	private PullToScaleLayout scaleLayout;
	
	// 全部应用列表
	ArrayList<NetControlInfo> allList = null;
	
	// 设置被限制访问的应用列表
	ArrayList<NetControlInfo> blockedList = null;

	// 当前VPN连接应用列表
	ArrayList<NetControlInfo> vpnAppList = null;

	NetControlManager controlManager;
	
	/**
	 * Holds the same allList instance that the loader thread fills, so notifyDataSetChanged after
	 * loading shows the new entries.
	 */
	FirewallAppAdapter appAdapter = null;
	
	ListView appListView = null;
	
	/**
	 * Created in onCreate on the main thread, so its messages are handled on the main thread.
	 */
	AddAppListHandler handler = null;
	
	FirewallVpnController firewallManager;
	
	//添加虚拟网络防火墙handler
	public final class AddAppListHandler extends Handler {
		public AddAppListHandler() {
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			addApp_list();
			canDragUp = true;
		}
	}
	
	//刷新防火墙列表
	public void addApp_list(){
		appListView.setAdapter(appAdapter);
		appAdapter.notifyDataSetChanged();
		loadingLayout.setVisibility(View.GONE);
		vpnListLayout.setVisibility(View.VISIBLE);
		
		// 如果防火墙是开启的，那么显示清除防火墙。否则，显示open开启按钮
		if(vpnEnabled){
			openButton.setVisibility(View.GONE);
			cancelLayout.setVisibility(View.VISIBLE);
			firewallOpenText.setText(getResources().getString(R.string.firewall_open_title));
			firewallDetailText.setText(getResources().getString(R.string.firewall_open_detail));
		}else{
			openButton.setVisibility(View.VISIBLE);
			cancelLayout.setVisibility(View.GONE);
			firewallOpenText.setText(getResources().getString(R.string.firewall_not_open_title));
			firewallDetailText.setText(getResources().getString(R.string.firewall_not_open_detail));
		}
	}
	
	Button openButton = null;
	
	TextView hintText = null;
	
	View loadingLayout = null;
	
	View vpnListLayout = null;
	
	boolean vpnEnabled = false;
	
	ActionBar actionBar;
	
	private View cancelLayout;
	
	TextView closeProtectText;
	
	TextView firewallOpenText;
	
	TextView firewallDetailText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_for_vpn_list);

		controlManager = NetControlManager.getInstance(this);
		// Decides the whole mode of the screen: whether checks are saved immediately, whether the
		// pull animation is wired and which buttons appear.
		vpnEnabled = controlManager.isEnableNMVPN();

		// 进入当前界面时，将上次VPN连接日期设置已经访问过防火墙
		controlManager.updateVpnAccessDay();
		
		// Stays false until the loader's message arrives, which blocks the collapse animation
		// while the list is still loading.
		canDragUp = false;
		
		appListView = (ListView) findViewById(R.id.app_listview);

		appListView.setScrollbarFadingEnabled(true);
		
		openButton = (Button)this.findViewById(R.id.fire_open);
		
		loadingLayout = findViewById(R.id.loading_app_vpn_list_layout);
		
		vpnListLayout = findViewById(R.id.vpn_list_ll);
		
		actionBar = (ActionBar)this.findViewById(R.id.actionbar);
		
		cancelLayout = findViewById(R.id.ly_cancel);
		
		closeProtectText = (TextView)this.findViewById(R.id.close_vpn_protect);
		
		firewallOpenText = (TextView)this.findViewById(R.id.firewall_open_text);
		
		firewallDetailText = (TextView)this.findViewById(R.id.firewall_detail_text);
		
		headerView = findViewById(R.id.ly_header);
		
		scaleLayout = (PullToScaleLayout)findViewById(R.id.pcl_scale_layout);
		
		headDescView = findViewById(R.id.ly_headdesc);
		
		// Both lists exist before the adapter and the loader thread use them, so neither is null
		// later; the loader only clears and refills them.
		allList = new ArrayList<NetControlInfo>();

		blockedList = new ArrayList<NetControlInfo>();
		
		// Filled only when the VPN is on and stays null otherwise.
		if(vpnEnabled){
			vpnAppList = (ArrayList<NetControlInfo>)controlManager.getAllList();
		}

		handler=new AddAppListHandler();
		
		appAdapter = new FirewallAppAdapter(this, allList);
		
		// With protection on, the header is not linked to the pull layout and stays fixed.
		if(!vpnEnabled){
			scaleLayout.setmHeader(headerView);
			scaleLayout.setmListView(appListView);
		}
		
		int vpnlistheight = vpnListLayout.getHeight();
		
		
		// Analytics event whose parameter records whether the screen was entered with protection
		// on or off.
		Map<String, String> map = new HashMap<String, String>(); 
        if(vpnEnabled){
        	map.put("進入頁面", "開啟保護進入");
        } else {
        	map.put("進入頁面", "未開啟保護進入");
        }
        FlurryAgent.logEvent("防火墙页面--進入頁面", map);
		
		appAdapter.setOnItemCheckListener(new FirewallAppAdapter.OnItemCheckListener()
		{

			// Toggles one app between blocked (type 1) and not blocked. With the VPN on,
			// unchecking an app that is in blockedList gives type 2; an app not in that list gives
			// type 0. The change is saved at once with updateBlockApp. With the VPN off,
			// unchecking always gives type 0 and the change stays in memory until the open button
			// saves allList.
			@Override
			public void itemcheck(NetControlInfo controlInfo)
			{
				//用于设置选中/未选中
				if(vpnEnabled){
					// 如果是选中的
					if(controlInfo.getControltype() == 1)
					{
						// 如果控制列表包含此项，设置为白名单
						if(blockedList.contains(controlInfo)){
							controlInfo.setControltype(2);
							
						}else{
							// 设置无操作
							controlInfo.setControltype(0);
						}
						// selectedCount starts as the size of the loaded blocked list and is
						// raised or lowered by one on each toggle.
						selectedCount--;
					}else{
						controlInfo.setControltype(1);
						selectedCount++;
					}
					controlManager.updateBlockApp(controlInfo);
				}else{
					if (controlInfo.getControltype() == 1)
					{
						controlInfo.setControltype(0);
						selectedCount--;
					}
					else
					{
						controlInfo.setControltype(1);
						selectedCount++;
					}
				}
				
				// 提示用户
				if (controlInfo.getControltype() == 1)
				{
					
					Toast.makeText(FirewallAppListActivity.this,
							getString(R.string.firewall_item_ban,controlInfo.label), Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					Toast.makeText(FirewallAppListActivity.this,
							getString(R.string.firewall_item_allow,controlInfo.label), Toast.LENGTH_SHORT).show();
				}
				
				// Only changes how the button looks; the click handler checks selectedCount again
				// itself.
				if(selectedCount == 0){
					openButton.setBackgroundResource(R.drawable.shape_gray2_bg);
					openButton.setTextColor(getResources().getColor(R.color.vpn_gray_btn_text));
				}
				else{
					
					openButton.setBackgroundResource(R.drawable.shape_green_bg);
					openButton.setTextColor(getResources().getColor(R.color.white));
				}

			}
		});
		
		actionBar.setOnBackClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		
		openButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				 // Refuses to open when nothing is selected or the VPN is already on, and shows
				 // the same hint for both cases.
				 if(selectedCount <= 0 || vpnEnabled){
					 Toast.makeText(FirewallAppListActivity.this,
							 getResources().getString(R.string.firewall_no_having), Toast.LENGTH_SHORT).show();
				 }
				 else{
					 // Saves the types of every app before the VPN starts, so it opens with the
					 // user's current choices.
					 controlManager.updateBlockApps(allList);
					 //进入启动
					 if(firewallManager != null) {
						 firewallManager.openFirewallVpn();
					 }
					 FlurryAgent.logEvent("防火墙页面--開啟保護" );
				 }
			}
		});
		
		closeProtectText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(firewallManager != null) {
					firewallManager.closeFirewallVpn();
				}
				FlurryAgent.logEvent("防火墻頁面--關閉保護" );
			}
		});
		
		if(!vpnEnabled){
			scaleLayout.setOnDragListener(new PullToScaleLayout.OnDragListener()
			{

				@Override
				public void DragUp()
				{
					if(!upAnimRunning && canDragDown && canDragUp){
						listHeadScaleAnimationUp();
					}
				}

				@Override
				public void DragDown()
				{
					if(!canDragDown && upAnimRunning){
						listHeadScaleAnimationDown();
					}
					
				}
			});
		}

		// The receiver registered here is unregistered in onDestroy.
		firewallManager = FirewallVpnController.initInstance(this);
		if(firewallManager != null) {
			firewallManager.registerFirewallReceiver();
		}
		firewallManager.setFirewallListener(new FirewallVpnController.FirewallListener() {

			@Override
			public void authorizationVpn(Intent intent) {
				// The VPN consent intent is started with request code 0; its result comes back
				// through onActivityResult to getVpnResult.
				startActivityForResult(intent, 0);
			}

			@Override
			public void authorizationSuccess() {
				
			}

			@Override
			public void authorizationFailed() {
				
			}

			@Override
			public void openFirewallSuccess() {
				Intent startIntent = new Intent(FirewallAppListActivity.this, SaveResultActivity.class);
				startIntent.putExtra("start_from", 8);
				startIntent.putExtra("nm_vpn_is_enabled", true);
				startIntent.putExtra("enter_tools_bar", isEnterToolsbar());
				startActivity(startIntent);
				finish();
				FlurryAgent.logEvent("防火墻頁面--開啟保護成功");
				//统计防火墙阻截应用个数
				flurryAppBlockCount();
				
			}

			@Override
			public void openFirewalllFailed() {
				FlurryAgent.logEvent("防火墻頁面--開啟保護失敗" );
			}

			@Override
			public void closeFirewalllSuccess() {
				// Posts an EventVpnFirewall with mode 4 to local and remote listeners before
				// showing the result screen with the flag set to false.
				EventVpnFirewall firewall = new EventVpnFirewall();
				firewall.mode = 4;
				RemoteEventSender.postRemoteAndLoal(firewall, true);
				
				Intent startIntent = new Intent(FirewallAppListActivity.this, SaveResultActivity.class);
				startIntent.putExtra("start_from", 8);
				startIntent.putExtra("nm_vpn_is_enabled", false);
				startIntent.putExtra("enter_tools_bar", isEnterToolsbar());
				startActivity(startIntent);
				finish();
			}

			@Override
			public void openFirewallAnimation() {
				// Shows the loading view while the controller switches the VPN, hiding the list so
				// it cannot be edited meanwhile.
				if(loadingLayout != null && vpnListLayout != null){
					loadingLayout.setVisibility(View.VISIBLE);
					vpnListLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void closeFirewallAnimation() {
				if(loadingLayout != null && vpnListLayout != null){
					loadingLayout.setVisibility(View.VISIBLE);
					vpnListLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Stays in this state until the handler's message calls addApp_list.
		loadingLayout.setVisibility(View.VISIBLE);
		vpnListLayout.setVisibility(View.GONE);
		
		// The app lists are built off the main thread; the handler message hands control back for
		// any view work.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// 防火墙应用管理器, 得到防火墙应用列表数据
				List[] dataList = FirewallAppManager.initInstance(FirewallAppListActivity.this).getFirewallAllListAndRecommendList();
				
				// If dataList is null, both lists stay empty but the message is still sent, so the
				// loading view is always cleared.
				if (dataList != null)
				{
					allList.clear();
					if (dataList[0] != null)
					{
						allList.addAll(dataList[0]);
					}
					
					blockedList.clear();
					if (dataList[1] != null)
					{
						blockedList.addAll(dataList[1]);
						// Index 1 holds the apps that start out blocked, so its size seeds the
						// selection counter.
						selectedCount = dataList[1].size();
					}
				}
				Message message=new Message();
				handler.sendMessage(message);
			}
		}).start();
	}
	
	@Override
	public void onBackPressed() {
		if(isEnterToolsbar()){
			ActivityIntents.toMain(this, 1);
		}
		if(vpnEnabled){
			// Set to true as soon as any entry with type 1 is found; the name is used as it
			// stands.
			boolean onlyWhite = false;
			if(allList != null){
				for (NetControlInfo info : allList) {
					if (info.getControltype() == 1) {
						onlyWhite = true;
						break;
					}
				}
			}
			if(!onlyWhite){
				Toast.makeText(FirewallAppListActivity.this,
						getResources().getString(R.string.firewall_no_having), Toast.LENGTH_SHORT).show();
			}else{
				finish();
			}
		}else{
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//反注册广播
		if(firewallManager != null) {
			firewallManager.unregisterFirewallReceiver();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(firewallManager != null) {
			firewallManager.getVpnResult(requestCode, resultCode);
		}
    }
	
	int selectedCount;
	
	/**
	 * Counts the entries with type 1 and logs them in bands, for example a count of 4 is logged as
	 * "4~5" and a count of 7 as "6~10".
	 */
	public void flurryAppBlockCount(){
		  int count = 0;
		  for (int i = 0; i < allList.size(); i++) {  
			  NetControlInfo nmap = allList.get(i);
			 if(nmap.getControltype() == 1){
				  count++;
			 }
		  }  
		  
		  Map<String, String> map2 = new HashMap<String, String>();
		  
		  if(count==1 )
			  map2.put("防火墙阻拦应用个数", "1");
		  else if(count <= 3){
			  map2.put("防火墙阻拦应用个数", "2~3");
		  } else if(count <= 5){
		  	  map2.put("防火墙阻拦应用个数", "4~5");
		  } else if(count <= 10){
			  map2.put("防火墙阻拦应用个数", "6~10");
		  } 
		  else
			  map2.put("防火墙阻拦应用个数", ">10");
		  FlurryAgent.logEvent("防火墙页面--阻拦应用个数", map2);
	}
	
	
	//列表的背景图动画 用于收缩的动画
	float listOriginalY;
	/**
	 * Collapses the header over 500 ms and saves the positions that listHeadScaleAnimationDown
	 * returns to. moveY is the header's measured height minus 64 dp; for example, with a 300 px
	 * header and a density of 2, moveY = 300 - 128 = 172 px.
	 */
	public void listHeadScaleAnimationUp(){
		//滑动过程中禁止拉下
		scaleLayout.setIsUpAniRuning(true);
		upAnimRunning = true;
		// 上滑 动画
		int moveY = headerView.getMeasuredHeight() - DensityUtils.dp2Px(collapsedHeightDp);
		
		//其他和app图片的比率差 ，为了校准移动的距离
		int yControl = DensityUtils.dp2Px(6);
		int titleControl = DensityUtils.dp2Px(8);
		// A single dummy value and a custom evaluator make the animator a per-frame callback: the
		// evaluator sets every view from the fraction and returns null, which nothing reads.
		ValueAnimator listheadAnimator = new ValueAnimator();
		listheadAnimator.setDuration(500L);
		listheadAnimator.setObjectValues(new Object());
		
		// The height before the collapse is kept in savedListHeight; the list is then made taller
		// by moveY so it fills the space the header frees.
		listLayoutParams = vpnListLayout.getLayoutParams();
		savedListHeight = vpnListLayout.getHeight();
		listLayoutParams.height = savedListHeight + moveY;

		LogUtil.d("nmlogs", "ly_header width: "+headerView.getMeasuredWidth());
		// At the end the button has moved to 40% of the header's width.
		float buttonMoveX = headerView.getMeasuredWidth() * 0.4f;
		// Start positions are stored in fields because the expand animation uses them as its
		// targets.
		headerY = (int) headerView.getY();
		buttonX = (int) openButton.getX();
		buttonY = (int) openButton.getY();
		descY = (int) headDescView.getY();
		titleY = (int) firewallOpenText.getY();
		LogUtil.d("nmlogs", "ly_header speedViewY: "+headerY);
		// 重新设置列表高度
		vpnListLayout.setLayoutParams(listLayoutParams);
		if(listOriginalY == 0){
			listOriginalY = vpnListLayout.getY();
		}
		LogUtil.d("nmlogs", "ly_headdesc y: "+headDescView.getY());
		headDescView.setPivotX(0);
		headDescView.setPivotY(0);
		firewallOpenText.setText(getString(R.string.firewall_title));
		listheadAnimator.setEvaluator(new TypeEvaluator() {
			
			@Override
			public Object evaluate(float fraction, Object startValue, Object endValue) {
				//运动公式 moveY * fraction  + originalY();
				//大小 变化
				float headScaleZoom = 1 - fraction * 0.25f;
				float headMove = headerY - moveY * fraction;
				
				
				headerView.setY(headMove);
				headDescView.setScaleX(headScaleZoom);
				headDescView.setScaleY(headScaleZoom);
				headDescView.setY(headerY + moveY * fraction);
				// The button shrinks to 20% of its width and 80% of its height by the end.
				openButton.setScaleX(1 - fraction * 0.8f);
				openButton.setScaleY(1 - fraction * 0.2f);
				openButton.setX(buttonMoveX * fraction);
				openButton.setY(buttonY + yControl * fraction);
				
				// From fraction 0.6 the button label changes and its text scale jumps, for example
				// from about 1.48 to about 3.48 at 0.6.
				if(fraction < 0.6f){
					
				}else{
					openButton.setText(getString(R.string.open_access_btn_enable));
					openButton.setTextScaleX(3 + fraction * 0.8f);
				}
				
				if (fraction < 0.6f) {
					openButton.setTextScaleX(1 + fraction * 0.8f);
				}
				firewallOpenText.setTextScaleX(1 + fraction * 0.15f);
				firewallOpenText.setY(titleY + fraction * titleControl);
				// The detail text fades out fully as fraction reaches 1.
				firewallDetailText.setAlpha(1 - fraction);
				//列表高度伸展
				float listMove = listOriginalY - moveY * fraction;
				vpnListLayout.setY(listMove);
				return null;
			}
		});
		listheadAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// canDragDown becomes false, so further up-drags are ignored; upAnimRunning stays
				// true, which is the condition DragDown checks before it expands.
				scaleLayout.setIsDraggedUp(false);
				scaleLayout.setIsUpAniRuning(false);
				canDragDown = false;
			}
			
		});
		listheadAnimator.start();
	}
	
	int headerY;
	int buttonY;
	int buttonX;
	int descY;
	int titleY;
	//用于还原的动画
	private ViewGroup.LayoutParams listLayoutParams;
	int savedListHeight;
	boolean upAnimRunning = false;
	boolean canDragDown = true;
	boolean canDragUp = false;
	/**
	 * Expands the header back over 500 ms. Each view moves linearly from where it is now to the
	 * positions stored by listHeadScaleAnimationUp, so that method must have run first, and
	 * listLayoutParams must already be set.
	 */
	public void listHeadScaleAnimationDown(){
		scaleLayout.setIsDownAniRuning(true);
		canDragDown = true;
		// Recomputed the same way as in the collapse, so the header and the list move back down by
		// the distance they rose, provided the header's height has not changed.
		int moveY = headerView.getMeasuredHeight() - DensityUtils.dp2Px(collapsedHeightDp);
	
		ValueAnimator listheadAnimator = new ValueAnimator();
		listheadAnimator.setDuration(500L);
		listheadAnimator.setObjectValues(new Object());
		
		// 记录动画起始位置
		int curButtonY = (int) headerView.getY();
		int curButtonX = (int) openButton.getX();
		int curOpenButtonY = (int) openButton.getY();
		int curDescY = (int) headDescView.getY();
		int curTitleY = (int) firewallOpenText.getY();
		float curListY = vpnListLayout.getY();
		
		firewallOpenText.setText(getString(R.string.firewall_title));
		
		openButton.setText(getString(R.string.open_access_btn_enable));
		listheadAnimator.setEvaluator(new TypeEvaluator() {
			@Override
			public Object evaluate(float fraction, Object startValue, Object endValue) {
				//运动公式 moveY * fraction  + originalY();
				
				if(fraction > 0.2F){
					//第一个动画
					openButton.setScaleX(fraction);
					openButton.setScaleY(fraction);
					if(fraction > 0.5){
						headDescView.setScaleX(fraction);
						headDescView.setScaleY(fraction);
						
						firewallOpenText.setText(getString(R.string.firewall_not_open_title));
						firewallOpenText.setTextScaleX(fraction);
						firewallOpenText.setY(curTitleY + (titleY- curTitleY)* fraction);
						
						firewallOpenText.setAlpha(fraction);
						
					}
				}
				
				// At fraction 0.9 the text scale is reset to 1 and the original label returns.
				if(fraction < 0.9F){
				}else{
					
					openButton.setTextScaleX(1);
					openButton.setText(getString(R.string.firewall_open_protect));
					
				}

				// Linear interpolation, for example curButtonX 120, buttonX 20 and fraction 0.5
				// give 70.
				openButton.setX(curButtonX + (buttonX - curButtonX)* fraction);
				openButton.setY(curOpenButtonY  + ( buttonY - curOpenButtonY)* fraction);
				
				headDescView.setY(curDescY  + ( descY - curDescY)* fraction);
				float headMove = curButtonY + moveY * fraction;
				
				headerView.setY(headMove);
				
				firewallDetailText.setAlpha(fraction);
				float listMove = curListY + moveY * fraction;
				vpnListLayout.setY(listMove);
	
				return null;
			}
		});
		listheadAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Restores the list height saved before the collapse. Clearing upAnimRunning
				// allows another collapse, since canDragDown was already set back to true when
				// this animation started.
				scaleLayout.setIsDraggedUp(true);
				scaleLayout.setIsDownAniRuning(false);
				upAnimRunning = false;
				listLayoutParams.height = savedListHeight;
				vpnListLayout.setLayoutParams(listLayoutParams);
			}

		});
		listheadAnimator.start();
	}
	
	/**
	 * Height in dp that the header keeps after it collapses; it is converted to pixels with
	 * DensityUtils.dp2Px.
	 */
	private int collapsedHeightDp = 64;
}
