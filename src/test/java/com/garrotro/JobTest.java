/*
 * Drives the job-search screens end to end under Robolectric against the MallServer that MallTest
 * starts for each test. Each test enters through the discover tab, or opens a screen directly, and
 * uses waitFor until worker-thread replies have filled lists, dialogs and popups. It then checks
 * screen text, started intents, toasts and records held by server. Robolectric does not launch
 * started screens, so each step reads the intent a screen started and builds it with next or open.
 * Picker results are handed back by hand with receiveResult. jobMain, detail, pickArea, pick and
 * apply are the shared steps the tests chain together.
 */
package com.garrotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.garrotro.findjob.JobAddResume;
import com.garrotro.findjob.JobCategory;
import com.garrotro.findjob.JobMain;
import com.garrotro.findjob.JobRecruitList;
import com.garrotro.findjob.JobSearch;
import com.garrotro.findjob.JobWode;
import com.garrotro.findjob.MyResume;
import com.garrotro.findjob.RecruitDetail;
import com.google.gson.JsonObject;

/** Job search (J1-J5), from the discover tab. */
public class JobTest extends DiscoverTest {

	/**
	 * Enters the job home the way a user does: it opens the discover screen, taps its job entry,
	 * and builds the started JobMain through next, which also asserts that the intent targets that
	 * class.
	 */
	JobMain jobMain() {
		FaXian fx = open(FaXian.class);
		fx.findViewById(R.id.zhaopinll).performClick();
		return next(fx, JobMain.class);
	}

	/**
	 * The job home list must hold exactly 4 rows. Waiting until the detail title equals title
	 * makes sure the detail reply has filled the screen before callers read its other fields. Each
	 * call opens a new discover screen and job home.
	 */
	RecruitDetail detail(int pos, String title) {
		JobMain main = jobMain();
		// row builds the row view through the adapter's getView, so performClick only acts through
		// a click listener that the adapter sets on the row view itself.
		row(rows(main, R.id.listview, 4), pos).performClick();
		RecruitDetail d = next(main, RecruitDetail.class);
		waitFor(() -> title.equals(text(d, R.id.recruit_title)));
		return d;
	}

	/** Picks 山东省 济南市 in DeliveryProvince started by from, and hands the result back. */
	void pickArea(Activity from) {
		// The started intent is kept so the result can be delivered against that same request.
		Intent i = shadowOf(from).getNextStartedActivity();
		DeliveryProvince p = open(DeliveryProvince.class, i);
		// The first level lists 2 regions, and row 0 is tapped twice. The first tap picks the
		// province, and the city label shows 山东省 once the next level has loaded. The second tap
		// picks from the reloaded list and finishes the screen.
		ListView lv = (ListView) rows(p, R.id.region_list, 2);
		lv.performItemClick(null, 0, 0);
		waitFor(() -> "山东省".equals(text(p, R.id.city)));
		lv.performItemClick(null, 0, 0);
		assertTrue(p.isFinishing());
		// Hands the picker's result code and intent to from, whose area field then shows the pick,
		// as the callers assert.
		shadowOf(from).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
	}

	/** Opens the picker dialog of view id once its list has loaded, and picks row pos. */
	void pick(Activity a, int id, int pos) {
		// If a dialog's list is still hidden because its data have not come back, that dialog is
		// dismissed so the next click opens a new one. The loop ends once a dialog shows its list,
		// and waitFor fails after 10 s.
		waitFor(() -> {
			a.findViewById(id).performClick();
			if (ShadowDialog.getLatestDialog().findViewById(R.id.listview).getVisibility() == View.VISIBLE) {
				return true;
			}
			ShadowDialog.getLatestDialog().dismiss();
			return false;
		});
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, pos, pos);
	}

	@Test
	public void browseJobsToDetailCallAndMap() {
		RecruitDetail d = detail(0, "Java软件工程师");
		assertEquals("5000-8000元", text(d, R.id.salary));
		assertEquals("本科", text(d, R.id.education));
		assertEquals("1-3年", text(d, R.id.years));
		assertEquals("负责后台开发", text(d, R.id.description).trim());
		// Opening the detail must raise j1's browsecount on the server to 13.
		waitFor(() -> server.find("jobs", "guid", "j1").get("browsecount").getAsInt() == 13);
		d.findViewById(R.id.call).performClick();
		assertEquals("tel:0531-88886666", shadowOf(d).getNextStartedActivity().getData().toString());
		// After company_detail is tapped, job_catgory must show category and position joined by
		// '|'.
		d.findViewById(R.id.company_detail).performClick();
		assertEquals("计算机/互联网|软件工程师", text(d, R.id.job_catgory));
		// No member is logged in here, and resume_map opens the map screen Overlay2. Its first
		// marker must sit on the job's coordinates within 1e-9.
		d.findViewById(R.id.resume_map).performClick();
		Overlay2 map = next(d, Overlay2.class);
		assertEquals("泉城软件有限公司", text(map, R.id.text_name));
		LatLng at = ((MapView) map.findViewById(R.id.bmapView)).getMap().getMarkers().get(0).getPosition();
		assertEquals(36.682785, at.latitude, 1e-9);
		assertEquals(117.024967, at.longitude, 1e-9);
	}

	@Test
	public void searchByAreaAndPositionThenFilterBySalary() {
		JobMain main = jobMain();
		main.findViewById(R.id.jobSearchRl).performClick();
		JobSearch search = next(main, JobSearch.class);
		// rl1 starts the region picker. After pickArea, the area label joins province and city
		// with a space.
		search.findViewById(R.id.rl1).performClick();
		pickArea(search);
		assertEquals("山东省 济南市", text(search, R.id.work_position_tv));
		search.findViewById(R.id.rl2).performClick();
		Intent ci = shadowOf(search).getNextStartedActivity();
		JobCategory cat = open(JobCategory.class, ci);
		assertEquals("选择职位", text(cat, R.id.title));
		ExpandableListView groups = cat.findViewById(R.id.expandable_listview);
		// Three groups are expected. The item click at position 0 expands group 0, which then
		// holds 2 children. Clicking its first child selects one type, so the counter reads 1/5.
		waitFor(() -> groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() == 3);
		groups.performItemClick(null, 0, 0);
		waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) == 2);
		groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups).performClick();
		assertEquals("1/5", text(cat, R.id.state_num_tv));
		cat.findViewById(R.id.sub).performClick();
		shadowOf(search).receiveResult(ci, shadowOf(cat).getResultCode(), shadowOf(cat).getResultIntent());
		assertEquals("软件工程师", text(search, R.id.zhiye_category_tv));
		// The list row must show audittime unchanged, so the row's date display has to handle a
		// value with no time part.
		server.find("jobs", "guid", "j1").addProperty("audittime", "2026-12-01"); // a date without a time
		search.findViewById(R.id.sub_search).performClick();
		JobRecruitList list = next(search, JobRecruitList.class);
		// Only one job matches the chosen area and position.
		View job = row(rows(list, R.id.listview, 1), 0);
		assertEquals("Java软件工程师 2026-12-01", text(job, R.id.title) + " " + text(job, R.id.date));
		// This is the same retry pattern as pick, but for the salary popup window: while its list
		// is still hidden it is dismissed and reopened.
		waitFor(() -> {
			list.findViewById(R.id.salary_ll).performClick();
			PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			if (w.getContentView().findViewById(R.id.listview).getVisibility() == View.VISIBLE) {
				return true;
			}
			w.dismiss();
			return false;
		});
		ListView salaries = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		salaries.performItemClick(null, 1, 1); // 1000-2000元
		// No job matches once the salary filter is added, so the list shows nocontent.
		waitFor(() -> list.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
		// The active filters are read from the list screen's fields xz_id and area_id.
		assertEquals("2", list.xz_id);
		assertEquals("3691", list.area_id);
		EditText box = search.findViewById(R.id.search_et); // hardware Enter (down and up) searches the typed text once
		box.setText("Java");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// next takes a started intent, which must target JobRecruitList, and searchStr must carry
		// the typed text.
		assertEquals("Java", next(search, JobRecruitList.class).searchStr);
	}

	@Test
	public void categoryPickerRules() {
		// The category screen is built directly, with the showtype extra set to "1".
		Intent i = new Intent(RuntimeEnvironment.getApplication(), JobCategory.class).putExtra("showtype", "1");
		JobCategory cat = open(JobCategory.class, i);
		ExpandableListView groups = cat.findViewById(R.id.expandable_listview);
		waitFor(() -> groups.getExpandableListAdapter() != null);
		// Submitting with nothing selected is refused with a toast.
		cat.findViewById(R.id.sub).performClick();
		assertEquals("请选择选择职位", ShadowToast.getTextOfLatestToast());
		cat.findViewById(R.id.category_rl).performClick(); // expand all: group 3 has no children, the rest stays
		waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) == 2
				&& groups.getExpandableListAdapter().getChildrenCount(1) == 5);
		assertEquals(View.VISIBLE, cat.findViewById(R.id.category_ll).getVisibility());
		// Selecting all 5 children of group 1 reaches the limit. A sixth pick from group 0 is
		// refused with a toast, and the counter stays at 5/5.
		for (int c = 0; c < 5; c++) {
			groups.getExpandableListAdapter().getChildView(1, c, false, null, groups).performClick();
		}
		groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups).performClick();
		assertEquals("最多只能选择五个类型", ShadowToast.getTextOfLatestToast());
		assertEquals("5/5", text(cat, R.id.state_num_tv));
	}

	@Test
	public void applyWithoutResumeLeadsToCreatingOne() {
		loggedIn("demo");
		RecruitDetail d = detail(0, "Java软件工程师");
		d.findViewById(R.id.resume_map).performClick();
		// resume_map first waits for a server reply, so the dialog is awaited until it carries a
		// confirm view. Its confirm opens JobAddResume.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.confirm) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		JobAddResume add = next(d, JobAddResume.class);
		// Submitting validates one field at a time and shows one toast each time: the empty title
		// first, then the name format (a trailing '!' fails), then the mobile format (five digits
		// fail).
		add.findViewById(R.id.sub_resume).performClick();
		assertEquals("请填写标题", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.title_et)).setText("求职软件工程师");
		((EditText) add.findViewById(R.id.name_et)).setText("张三!");
		add.findViewById(R.id.sub_resume).performClick();
		assertEquals("姓名格式错误", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.name_et)).setText("张三");
		add.findViewById(R.id.birthday_et).performClick();
		// The birthday field opens a date dialog, and its positive button accepts the preset date.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Degree, years, salary and category are picked by row position from lists that pick
		// loads. The codes they store are compared at the end.
		pick(add, R.id.degree_et, 4);
		pick(add, R.id.years_et, 1);
		((EditText) add.findViewById(R.id.mobile_et)).setText("12345");
		add.findViewById(R.id.sub_resume).performClick();
		assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.mobile_et)).setText("13800138000");
		pick(add, R.id.salary_et, 4);
		pick(add, R.id.category_et, 0);
		add.findViewById(R.id.area_et).performClick();
		pickArea(add);
		((EditText) add.findViewById(R.id.introduce_et)).setText("熟悉Java");
		add.findViewById(R.id.sub_resume).performClick();
		// A successful submit finishes the screen and toasts. degree_et then shows the label for
		// the row picked earlier.
		waitFor(add::isFinishing);
		assertEquals("恭喜您，发布成功，等待相关人员审核", ShadowToast.getTextOfLatestToast());
		assertEquals("本科", text(add, R.id.degree_et));
		JsonObject res = server.find("resumes", "mid", "demo");
		// The saved resume's fields are joined with '|' so that one assertion compares them all.
		assertEquals("5|2|5|11|山东省 济南市|3691", res.get("highedu").getAsString() + "|" + res.get("worktime").getAsString() + "|"
				+ res.get("salaryexp").getAsString() + "|" + res.get("jobcategory").getAsString() + "|" + res.get("jobregion").getAsString());
	}

	/** 投简历 on a job: once the resume check replies, the resume picker opens. */
	MyResume apply(RecruitDetail d) {
		// resume_map starts a screen only after the resume check replies. waitFor therefore peeks
		// without consuming the intent, and next then follows it as MyResume.
		d.findViewById(R.id.resume_map).performClick();
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		return next(d, MyResume.class);
	}

	@Test
	public void applyWithResumeOnceOnly() {
		// For this member, the job in row 1 must be refused as already applied to. The job in row
		// 0 (j1) must succeed, storing resume r1 against it.
		loggedIn("lisi");
		RecruitDetail d = detail(1, "门店销售");
		MyResume my = apply(d);
		AbsListView resumes = rows(my, R.id.listview, 1);
		// Applying before a resume row is tapped gives a toast. Tapping the row selects it.
		my.findViewById(R.id.apply_position).performClick();
		assertEquals("请选择简历", ShadowToast.getTextOfLatestToast());
		row(resumes, 0).performClick();
		my.findViewById(R.id.apply_position).performClick();
		waitFor(() -> "该简历已投递过".equals(ShadowToast.getTextOfLatestToast()));
		d = detail(0, "Java软件工程师");
		my = apply(d);
		row(rows(my, R.id.listview, 1), 0).performClick();
		my.findViewById(R.id.apply_position).performClick();
		waitFor(() -> "恭喜您，投递成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("r1", server.all("jobApplies", "recguid", "j1").get(0).get("resmguid").getAsString());
	}

	@Test
	public void myApplicationsAndInvitations() {
		JobMain main = jobMain();
		main.findViewById(R.id.jobWodeRl).performClick();
		// getNextStartedActivity consumes the logged-out intent, so next below sees only the one
		// started after login.
		assertTrue(shadowOf(main).getNextStartedActivity().hasExtra("jobwode"));
		loggedIn("lisi");
		main.findViewById(R.id.jobWodeRl).performClick();
		JobWode wode = next(main, JobWode.class);
		View rec = row(rows(wode, R.id.listview, 1), 0);
		assertEquals("门店销售 已查看 惠民超市", text(rec, R.id.title) + " " + text(rec, R.id.islook) + " " + text(rec, R.id.companyname));
		wode.findViewById(R.id.interview_invitation_ll).performClick();
		// The wait is on the adapter's type rather than its count, because the applications list
		// shown before also holds one row.
		waitFor(() -> ((ListView) wode.findViewById(R.id.listview)).getAdapter() instanceof JobWode.InterviewAdapter);
		assertEquals("请于周五上午来店面试", text(row(rows(wode, R.id.listview, 1), 0), R.id.remark));
	}
}
