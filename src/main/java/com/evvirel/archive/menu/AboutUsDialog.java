/*
 * Shows a title-less dialog that describes the magazine and offers five actions: close, rate the
 * app on the store, open the magazine site, open a second site whose address comes from a string
 * resource, and write to support. onCreateDialog removes the title bar before onCreateView
 * inflates about_popup. bindUI then fills the texts and wires each button to one of the launch
 * methods. Every launch starts an Intent through the hosting activity, so the dialog must be
 * attached when a button is pressed.
 */
package com.evvirel.archive.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solteto.vinograd.R;
import com.evvirel.utils.Dependence;
import com.evvirel.utils.DeviceUtils;
import com.evvirel.utils.MyApp;

public class AboutUsDialog extends DialogFragment {
    
	/**
	 * Keeps nothing of the context: the links and the mail start from the activity the dialog is
	 * shown in, so a dialog the system recreates works as well.
	 */
	public static AboutUsDialog newInstance(Context context) {
		return new AboutUsDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The feature must be requested before the window gets its content; onCreateDialog runs
		// before the fragment's view is added, so this is the place to do it.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the DialogFragment adds the returned view to the dialog
		// itself.
		View v = inflater.inflate(R.layout.about_popup, container, false);		
		bindUI(v);		
		return v;
	}	
	
	private void bindUI(View v)
	{
		// The two text views are looked up inside the about section, while the buttons below are
		// looked up from the root view.
		View aboutTextLayout = (View)v.findViewById(R.id.about);	
		
		TextView aboutText = (TextView) aboutTextLayout.findViewById(R.id.tvAboutText);	
		aboutText.setText("«Виноград» - журнал для родителей. Всё о воспитании и внутрисемейных отношениях.\n" + 
                          "      Мы не создадим за вас семью и не воспитаем вместо вас детей. Но, возможно, именно здесь вы найдете правильные ответы на сложные вопросы - о вас и ваших близких...\n" +
                          "      Читатели «Винограда» - люди, для которых семейные ценности и культурные традиции являются основополагающими понятиями. Вместе с вами мы пытаемся найти ответы на непростые вопросы воспитания, внутрисемейных отношений, образования, культуры.\n" +
                          "      Высококачественное полноцветное печатное издание. Периодичность выхода – один раз в два месяца (6 номеров в год).\n "+
                          "Журнал сотрудничает с авторитетными специалистами в области воспитания, психологии, филологии, истории, естествознания, искусства, а также представителями православного духовенства, что позволяет обеспечить высокий научный, образовательный и культурный уровень публикуемых материалов.\n" + 
                          "      «Виноград». Зрелые мысли о семье и воспитании!");
		// A scrolling movement method lets the long text scroll inside the view's bounds instead
		// of being cut off.
		aboutText.setMovementMethod(new ScrollingMovementMethod());

		TextView tvMemberSite = (TextView) aboutTextLayout.findViewById(R.id.tvMemberSite);	
		tvMemberSite.setText("http://magazine.example");
		tvMemberSite.setMovementMethod(new ScrollingMovementMethod());
		
		//Закрываем диалог
		Button btnClose = (Button) v.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {					
				dismiss();
			}
		});
		
		Button btnLike = (Button) v.findViewById(R.id.btnLike);
		btnLike.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View arg0) {
				openAndroidMarket(); 
			}
		});
		
		LinearLayout btnAbouLinktLayout = (LinearLayout) v.findViewById(R.id.btnAboutLink);
		btnAbouLinktLayout.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View arg0) {
				onClickAboutLink(); 
			}
		});
		
		LinearLayout btnAbouQuazarLinktLayout = (LinearLayout) v.findViewById(R.id.btnAbouQuazarLink);
		btnAbouQuazarLinktLayout.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View arg0) {
				aboutQuazarLink(); 
			}
		});
		
		Button btnFeedback = (Button) v.findViewById(R.id.btnFeedback);
		btnFeedback.setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View arg0) {
				// Feedback reads the app's version name from the package manager, which declares
				// NameNotFoundException; that failure is only logged, so the tap then shows
				// nothing.
				try {
					openFeedBack();
				} catch (PackageManager.NameNotFoundException e) {
					e.toString();
					Log.d("FeedBack fail", e.toString());
				}
			}
		});		
	}
	
	private void openAndroidMarket()
	{
		// Builds the store page URL from the running package name, so the link points at whichever
		// package this code is built into.
		String url = "http://play.google.com/store/apps/details?id="
				+ MyApp.getContext().getPackageName();
		
		Log.d("MyLog AboutUs",url);
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starts through the activity the dialog is shown in.
		getActivity().startActivity(i);		
	}
	
	@SuppressWarnings("deprecation")
	private void openFeedBack() throws PackageManager.NameNotFoundException {
		Resources res = getActivity().getResources();	
		res.getText(res.getIdentifier("app_name", "string", getActivity().getPackageName()));
		// The version name fills the @version placeholder of the subject built below.
		String appVersion = getActivity().getPackageManager().getPackageInfo(
				getActivity().getPackageName(), 0).versionName;
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		
		// The support subject resource carries the placeholders @pub, @name and @version, and
		// every occurrence of each is replaced.
		String subject = getString(R.string.support_subject).replace("@pub", Dependence.PUB_ID).replace("@name", "Виноград").replace("@version", appVersion);
		
		// EXTRA_EMAIL takes an array of recipient addresses, here a single one from resources.
		sendIntent.putExtra(Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.support_mail) });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The body text gets the device name in place of @device, so support can see which device
		// sent it.
		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.support_text)
                .replace("@device",
                         DeviceUtils.getDeviceName()));
		
		// The chooser lets the user pick any app that handles plain-text ACTION_SEND, titled with
		// the feedback button's label.
		startActivity(Intent.createChooser(sendIntent, getString(R.string.btn_feedback)));

	}
	
	public void onClickAboutLink(){	
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://magazine.example"));		
		getActivity().startActivity(i);	
	}	
	
	public void aboutQuazarLink(){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.quazar_site)));		
		getActivity().startActivity(i);
	}
}
