/*
 * Shows a mission's question screen and posts the user's choices to the server. onCreate reads a
 * JSON "resource" extra from the Intent and picks a loader by mission type: type 4 is a quiz with
 * correct answers and a retry budget, and other types are a plain question list. Each loader turns
 * the JSON into OrderGroup questions holding OrderItem options inside a QuestionSet, then calls
 * showQuestions to inflate one view per question and option. AnswerClickListener records taps in
 * the shared question list and image list. SubmitClickListener validates and grades the answers,
 * and submitAnswers sends them with OkHttp and opens StarActivity on success.
 */
package com.dornetix.footPoint.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dornetix.footPoint.BeaconApplication;
import com.dornetix.footPoint.R;
import com.dornetix.footPoint.util.AppPrefs;
import com.dornetix.footPoint.util.AppUtils;
import com.dornetix.footPoint.ui.widget.OrderGroup;
import com.dornetix.footPoint.ui.widget.OrderItem;
import com.dornetix.footPoint.ui.widget.QuestionSet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubMissionChoiceActivity extends BaseActivity {
	private static final String logTag = SubMissionChoiceActivity.class.getSimpleName();

	//GA
	private Tracker tracker;
	private LayoutInflater inflater;
	private QuestionSet questionSet;
	/**
	 * Rendered questions, set by showQuestions. AnswerClickListener writes selection state into it
	 * (quantity per option, count per question) and SubmitClickListener reads it back.
	 */
	private ArrayList<OrderGroup> questions_list;
	private LinearLayout lly_quesition;
	private View quesition_layout;
	private View answer_layout;

	/**
	 * Scratch reference to one question's options, reassigned in showQuestions and in
	 * SubmitClickListener.onClick.
	 */
	private ArrayList<OrderItem> al;
	private ArrayList<ImageView> answerImages;
	/**
	 * One inner list per question, holding that question's option images in option order, so it is
	 * indexed exactly like questions_list. showQuestions appends to it and nothing clears it, so
	 * it stays aligned only if showQuestions runs once per activity.
	 */
	private ArrayList<ArrayList<ImageView>> list_images = new ArrayList<ArrayList<ImageView>>();

	private JSONArray questions;
	private JSONObject resource;
	/**
	 * Kept only when the Intent has no extras; otherwise it is replaced by the "mission_id" extra.
	 * It is sent in the form and is part of the authcode.
	 */
	private String missionId = "1";
	/**
	 * Number of submissions allowed for a type-4 quiz, read from the resource and decremented
	 * after each wrong attempt that is not the last.
	 */
	private int retryTimes=0;
	/**
	 * Gates the toolbar navigation button. It is set to true only after a wrong type-4 submission
	 * that still has retries left, so for other mission types the button never closes the screen.
	 */
	private boolean isCorrectAnswer=false;

	/**
	 * Selects the loader (4 versus anything else) and the header text in showQuestions (1, 3 and
	 * 4).
	 */
	private int missionType;

	private JSONArray answerArray;
	private String minor;
	private String major;
	/**
	 * Gold and silver points come from Intent extras and are only forwarded to StarActivity after
	 * a successful submission.
	 */
	private int goldPoint;
	private int silverPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submission_choice);

		tracker = ((BeaconApplication)getApplication()).getTracker();
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.v2_bt_return);

		toolbar.setTitle("");
		setupToolbar(toolbar);
		// With onBackPressed doing nothing, this listener and the submission paths are the only
		// ways to close the screen.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isCorrectAnswer) {
					finish();
				}else{
					Toast.makeText(getApplicationContext(), getString(R.string.reply_question), Toast.LENGTH_SHORT).show();
				}
			}
		});

		toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		Bundle bundle=this.getIntent().getExtras();
		answerArray=new JSONArray();
		// The "resource" extra has a different shape per type: an object with settings and a
		// question array for type 4, and a bare question array otherwise. A JSONException here is
		// only printed, so the affected field keeps its previous value.
		if (bundle != null) {
			try {
				missionType=bundle.getInt("type");
				missionId=bundle.getString("mission_id");
				if (missionType==4) {
					resource = new JSONObject(bundle.getString("resource"));
					AppUtils.logError(logTag, "mResource=" + resource);
				} else {
					isCorrectAnswer=false;
					questions = new JSONArray(bundle.getString("resource"));
					AppUtils.logError(logTag, "mQuestions=" + questions);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Both loaders end by calling showQuestions, so all question views exist before the submit
		// listener is attached.
		if (missionType==4) {
			loadResourceQuestions();
		}else{
			loadQuestions();
		}
		((Button) findViewById(R.id.submit)).setOnClickListener(new SubmitClickListener(questionSet));

		tracker.setScreenName("Mission-Kid Mission Question");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// These extras are read after the questions are built because they are only needed when a
		// submission succeeds.
		Intent data=getIntent();
		goldPoint= data.getIntExtra("goldpoint", 0);
		silverPoint=data.getIntExtra("silverpoint", 0);
		minor=data.getStringExtra("minor");
		major=data.getStringExtra("major");
    }


	/**
	 * Builds the list for non-quiz missions. Each question's title is its zero-based position, its
	 * code is "0" and every option starts unselected (quantity 0). The option name is its
	 * zero-based index, for example "0", "1", "2".
	 */
	private void loadQuestions() {
		ArrayList<OrderGroup> questions_list = new ArrayList<OrderGroup>();
		try {
			JSONArray mQuestions = questions;
			int qLength = mQuestions.length();

			if (qLength > 0) {
				for (int i = 0; i < qLength; i++) {
					String q = mQuestions.getJSONObject(i).getString("question");
					JSONArray answers = mQuestions.getJSONObject(i).getJSONArray("answer");
					String [] arr= new String[answers.length()];

					AppUtils.logError(logTag, "question=" + q);
					OrderGroup oGroup = new OrderGroup();
					ArrayList<OrderItem> al = new ArrayList<OrderItem>();
					for (int j = 0; j < answers.length(); j++) {
						OrderItem oItem = new OrderItem();

						arr[j]= answers.getString(j);
						oItem.setName(j + "");
						oItem.setValue(arr[j]);

						AppUtils.logError(logTag, "arr[j]=" + arr[j]);
						oItem.setQuantity(0);
						al.add(oItem);
					}

					// Subtitle "0" marks the question as single-choice for showQuestions and
					// AnswerClickListener. Count 0 means "not yet answered", which
					// SubmitClickListener checks.
					oGroup.setTitle(i+"");
					oGroup.setSubtitle("0");
					oGroup.setSummary(q);
					oGroup.setItems(al);
					oGroup.setCount(0);
					oGroup.setCode("" + 0);

					questions_list.add(oGroup);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This loop only logs the parsed questions and changes nothing.
		for (int i = 0; i < questions_list.size(); i++) {
			AppUtils.logError(logTag, "questions_list.get(i).getContent()=" + questions_list.get(i).getSummary());
			ArrayList<OrderItem> al = questions_list.get(i).getItems();
			for (int j = 0; j < al.size(); j++) {
				AppUtils.logError(logTag, "al.get(j).getAnswer_content()=" + al.get(j).getValue());
			}
		}
		questionSet = new QuestionSet();
		questionSet.setId("000");
		questionSet.setCode("" + 0);
		questionSet.setName("問券");
		questionSet.setQuestions(questions_list);

		showQuestions(questionSet);
	}
	/**
	 * Builds the list for type-4 quizzes. Each question keeps its server id as the title and its
	 * correct answer as the code, and retryTimes is taken from the resource.
	 */
	private void loadResourceQuestions() {
		ArrayList<OrderGroup> questions_list = new ArrayList<OrderGroup>();
		try {
			// These four keys are read before the question array. If any of them is missing,
			// getInt throws and no question is added, which leaves an empty list.
			int num=resource.getInt("num");
			int retryTimes_j=resource.getInt("retryTimes");
			int type=resource.getInt("type");
			int level=resource.getInt("level");
			retryTimes=retryTimes_j;
			JSONArray mQuestions = resource.getJSONArray("questions");
			int qLength = mQuestions.length();

			if (qLength > 0) {
				for (int i = 0; i < qLength; i++) {
					String questions_id=mQuestions.getJSONObject(i).getString("id");
					String q = mQuestions.getJSONObject(i).getString("question");
					JSONArray answers = mQuestions.getJSONObject(i).getJSONArray("answer");
					String correct=mQuestions.getJSONObject(i).getString("correct");

					String [] arr= new String[answers.length()];

					AppUtils.logError(logTag, "questions_id=" + questions_id);
					AppUtils.logError(logTag, "question=" + q);
					OrderGroup oGroup = new OrderGroup();
					ArrayList<OrderItem> al = new ArrayList<OrderItem>();
					for (int j = 0; j < answers.length(); j++) {
						OrderItem oItem = new OrderItem();

						arr[j]= answers.getString(j);
						oItem.setName(j + "");
						oItem.setValue(arr[j]);

						AppUtils.logError(logTag, "arr[j]=" + arr[j]);
						oItem.setQuantity(0);
						al.add(oItem);
					}

					oGroup.setTitle(questions_id);
					oGroup.setSubtitle("0");
					oGroup.setSummary(q);
					oGroup.setItems(al);
					oGroup.setCount(0);
					// At submit time the code is compared with the selected option's name, which
					// is its zero-based index. For example, a correct value of "2" matches only
					// the third option.
					oGroup.setCode(correct);

					questions_list.add(oGroup);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < questions_list.size(); i++) {
			AppUtils.logError(logTag, "questions_list.get(i).getContent()=" + questions_list.get(i).getSummary());
			ArrayList<OrderItem> al = questions_list.get(i).getItems();
			for (int j = 0; j < al.size(); j++) {
				AppUtils.logError(logTag, "al.get(j).getAnswer_content()=" + al.get(j).getValue());
			}
		}
		questionSet = new QuestionSet();
		questionSet.setId("000");
		questionSet.setCode("" + 0);
		questionSet.setName("問券");
		questionSet.setQuestions(questions_list);

		showQuestions(questionSet);
	}
	/**
	 * Inflates a question view per OrderGroup and an option row per OrderItem into the
	 * R.id.lly_test container, and fills the toolbar title and the header text.
	 */
	private void showQuestions(QuestionSet questionSet) {

		lly_quesition = (LinearLayout)findViewById(R.id.lly_test);
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		questions_list = questionSet.getQuestions();
		for (int i = 0; i < questions_list.size(); i++) {
			// 填入所有題目
			quesition_layout = inflater.inflate(R.layout.quesition_layout, null);
			TextView txt_question_item = (TextView)quesition_layout.findViewById(R.id.txt_question_item);
			LinearLayout lly_answer = (LinearLayout)quesition_layout.findViewById(R.id.lly_answer);
			//單選、複選

			if (questions_list.get(i).getSubtitle().equals("1")) {
				setSpannable(txt_question_item, (i + 1) + "." + questions_list.get(i).getSummary(), 1);
			} else {
				setSpannable(txt_question_item, (i + 1) + "." + questions_list.get(i).getSummary(), 0);
			}

			//填入選項
			al = questions_list.get(i).getItems();
			answerImages = new ArrayList<ImageView>();
			for (int j = 0; j < al.size(); j++) {
				answer_layout = inflater.inflate(R.layout.answer_layout, null);
				final TextView txt_answer_item = (TextView)answer_layout.findViewById(R.id.txt_answer_item);
				final ImageView image = (ImageView)answer_layout.findViewById(R.id.image);
				View vw_line = (View)answer_layout.findViewById(R.id.vw_line);

				// The divider is hidden under the last option of each question.
				if (j == al.size() - 1) {
					vw_line.setVisibility(View.GONE);
				}

				if (questions_list.get(i).getSubtitle().equals("1")) {
					image.setBackgroundDrawable(getResources().getDrawable(R.drawable.v2_but_unchoose));
				} else {
					image.setBackgroundDrawable(getResources().getDrawable(R.drawable.v2_but_unchoose));
				}

				answerImages.add(image);
				txt_answer_item.setText(al.get(j).getValue());
				LinearLayout lly_answer_size = (LinearLayout)answer_layout.findViewById(R.id.lly_answer_size);
				// The listener captures i and j, which match this question's position in
				// list_images and this image's position in answerImages.
				lly_answer_size.setOnClickListener(new AnswerClickListener(i, j, al, txt_answer_item));

				lly_answer.addView(answer_layout);
			}
			// Appended once per question, so the position in list_images equals i.
			list_images.add(answerImages);
			lly_quesition.addView(quesition_layout);
		}

		String title = "";
		String content = "";
		// The "O" placeholder is replaced by the total question count, so 4 questions give
		// "…4個問題…". Any mission type other than 1, 3 or 4 leaves both texts empty.
		if (missionType == 1) {
			title = getResources().getString(R.string.title_submission_choice);
			content = "再填寫O個問題就得到點數囉!".replace("O", questions_list.size() + "");
		}else if (missionType==4) {
			title = "問 答";
			content = "再填寫O個問答就得到點數囉!".replace("O", questions_list.size() + "");
		}else if (missionType==3) {
			title = "影片任務";
			content = "影片任務";
		}
		toolbarTitle.setText(title);
		txt_title.setText(content);
	}

	private void setSpannable(TextView textView, String string, int subtitle) {
		int start = string.length();
		int len = string.length();

		Spannable spannable = new SpannableString(string);
		spannable.setSpan(new AbsoluteSizeSpan(25), start, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannable.setSpan(new StyleSpan(Typeface.BOLD), start, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(Color.RED), start, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		textView.setText(spannable);
	}

	/**
	 * Handles a tap on one option. It updates the option's quantity flag (1 means selected), the
	 * question's count (1 means answered) and the option image found through list_images.
	 */
	class AnswerClickListener implements View.OnClickListener {
		private int questionIndex;
		private int answerIndex;
		private ArrayList<OrderItem> answers;
		private TextView txt_answer_item;

		public AnswerClickListener(int questionIndex, int answerIndex, ArrayList<OrderItem> answers, TextView txt_answer_item) {
			this.questionIndex = questionIndex;
			this.answerIndex = answerIndex;
			this.answers = answers;
			this.txt_answer_item = txt_answer_item;
		}

		@Override
		public void onClick(View v) {
			// Multiple choice toggles only the tapped option and also recolors its text.
			if (questions_list.get(questionIndex).getSubtitle().equals("1")) {
				// 多選
				if (answers.get(answerIndex).getQuantity() == 0) {
					txt_answer_item.setTextColor(Color.parseColor("#EA5514"));
					list_images.get(questionIndex).get(answerIndex).setBackgroundDrawable(getResources().getDrawable(R.drawable.v2_but_choose));

					answers.get(answerIndex).setQuantity(1);
					questions_list.get(questionIndex).setCount(1);
				} else {
					txt_answer_item.setTextColor(Color.parseColor("#595757"));
					list_images.get(questionIndex).get(answerIndex).setBackgroundDrawable(getResources().getDrawable(R.drawable.v2_but_unchoose));
					answers.get(answerIndex).setQuantity(0);
					// The count stays 1 after a deselect, so a question with every option cleared
					// still counts as answered and simply contributes no selected answer.
					questions_list.get(questionIndex).setCount(1);
				}
			} else {
				// 單選
				for (int k = 0; k < answers.size(); k++) {
					answers.get(k).setQuantity(0);
					list_images.get(questionIndex).get(k).setBackgroundDrawable(getResources().getDrawable(R.drawable.v2_but_unchoose));
				}

				if (answers.get(answerIndex).getQuantity() == 0) {
					list_images.get(questionIndex).get(answerIndex).setBackgroundDrawable(getResources().getDrawable(R.drawable.v2_but_choose));
					answers.get(answerIndex).setQuantity(1);
					questions_list.get(questionIndex).setCount(1);
				} else {
					answers.get(answerIndex).setQuantity(1);
					questions_list.get(questionIndex).setCount(1);
				}
			}
		}
	}


	/**
	 * The hardware back key is ignored, so an unanswered question set cannot be left this way.
	 */
	@Override
	public void onBackPressed() {
		// back is disabled on this screen
	}

	/**
	 * Collects the answers when submit is pressed. Its questionSet is the one built in onCreate
	 * and is used only for its psychologicalId; the answers themselves are read from
	 * questions_list.
	 */
	class SubmitClickListener implements View.OnClickListener {
		private QuestionSet questionSet;

		public SubmitClickListener(QuestionSet questionSet) {
			this.questionSet = questionSet;
		}

		@Override
		public void onClick(View view) {
			Boolean answerFlag = true;
			JSONArray jarrayCorrectAnswer=new JSONArray();
			JSONArray jarrayAnswer=new JSONArray();
			int i = 0;
			// Scans questions in order and stops at the first one whose count is still 0.
			for (i = 0; i < questions_list.size(); i++) {
				al = questions_list.get(i).getItems();
				// For an answered question, every selected option adds one graded entry, and ansId
				// ends up holding the name of the last selected option.
				if (questions_list.get(i).getCount() != 0) {
					JSONObject jo_each=new JSONObject();
					JSONArray jarrayAnsId=new JSONArray();
					String ansId="";
					for (int j = 0; j < al.size(); j++) {
						JSONObject jo_ans=new JSONObject();
						try {
							jo_ans.put("answer", al.get(j).getValue());
							jarrayAnsId.put(jo_ans);
							if (al.get(j).getQuantity() == 1) {
								JSONObject jo=new JSONObject();
								jo.put("psychologicalId", questionSet.getPsychologicalId());
								jo.put("questionId", questions_list.get(i).getTitle());
								jo.put("correct", questions_list.get(i).getCode());
								jo.put("answerId", al.get(j).getName());
								ansId=al.get(j).getName();
								jarrayCorrectAnswer.put(jo);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					try {
						jo_each.put("id", questions_list.get(i).getTitle());
						jo_each.put("ans", ansId);
					} catch (Exception e) {
						e.printStackTrace();
					}
					jarrayAnswer.put(jo_each);
				} else {
					// The toast names the 1-based number of the unanswered question. Setting
					// jarrayCorrectAnswer to null is harmless because answerFlag is false, so the
					// check below short-circuits before calling length().
					Toast.makeText(getApplicationContext(), "您第" + (i + 1) +"题没有答完", Toast.LENGTH_LONG).show();
					answerFlag = false;
					jarrayCorrectAnswer = null;
					break;
				}
			}

			// Submission also needs at least one selected option overall, so answered-but-empty
			// multiple-choice questions alone send nothing.
			if (answerFlag && jarrayCorrectAnswer.length() > 0) {
				if (missionType==4) {
					Boolean isCorrectAnswer=true;
					for (int k = 0; k < jarrayCorrectAnswer.length(); k++) {
						try {
							JSONObject jsonObject_answer=jarrayCorrectAnswer.getJSONObject(k);
							// The result is true only if every selected option's index string
							// equals its question's correct value. For example, picks "1" and "0"
							// against corrects "1" and "2" give true and then false, so the total
							// is false.
							isCorrectAnswer=isCorrectAnswer&jsonObject_answer.get("correct").equals(jsonObject_answer.get("answerId"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Worked example with retryTimes 3: the first wrong submit leaves 2, the
					// second leaves 1, and the third closes the screen because 1 <= 1. A correct
					// submit at any point is sent to the server.
					if (retryTimes<=1 && !isCorrectAnswer) {
						finish();
					}else{
						if (!isCorrectAnswer) {
							// The outer flag becomes true, which lets the toolbar navigation
							// button close the screen from now on.
							SubMissionChoiceActivity.this.isCorrectAnswer=true;
							retryTimes--;
							Toast.makeText(SubMissionChoiceActivity.this.getApplicationContext(), "有問題答錯，剩下"+retryTimes+"次機會", Toast.LENGTH_LONG).show();
						}else{
							submitAnswers(jarrayAnswer);
						}
					}
				}else{
					submitAnswers(jarrayAnswer);
				}
			}
		}
	}
	/**
	 * Posts the answers as a form to AppPrefs.missionPlayUrl and handles the reply on OkHttp's
	 * callback thread.
	 */
	private void submitAnswers(JSONArray jarray) {
		String url = AppPrefs.missionPlayUrl;
		//取得現在的時間
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String date = format.format(new Date());

		// The authcode is the MD5 of mission id, user id, today's date as yyyy-MM-dd (default time
		// zone) and the API key, concatenated in that order.
		String authTxt = missionId+AppPrefs.getUserId(SubMissionChoiceActivity.this)+date+AppPrefs.apiKey;
		OkHttpClient client = new OkHttpClient();

		FormBody body = null;
		// Any exception while building the request is caught and ignored, so in that case nothing
		// is sent and the screen stays open.
		try {
			body = new FormBody.Builder()
					.add("user_access_token", AppPrefs.getToken(SubMissionChoiceActivity.this))
					.add("mission_id", missionId)
					.add("major",major)
					.add("minor", minor)
					.add("answer", jarray.toString())
					.add("authcode", AppUtils.md5(authTxt))
					.build();
			Request request = new Request
					.Builder()
					.addHeader("Content-Type", "text/json; Charset=UTF-8")
					.post(body)
					.url(url)
					.build();
			Call call = client.newCall(request);
			// onFailure only logs, so after a network failure the user stays on this screen and
			// can submit again.
			call.enqueue(new Callback() {
						 public void onFailure(Call call, IOException e) {
							 AppUtils.logError(logTag, "onFailure IOException=" + e);
						 }

						 public void onResponse(Call call, Response response) {
							 try {
								 String res = response.body().string();
								 AppUtils.logDebug(logTag, "response.body" + res);
								 JSONObject jsonObject = new JSONObject(res);
								 // Boolean.valueOf gives true only for the text "true" in any
								 // letter case. Any other status string takes the failure branch.
								 Boolean status = Boolean.valueOf(jsonObject.getString("status"));
								 String _message = jsonObject.getString("message");
								 AppUtils.logError(logTag, "status=" + status);
								 if (status) {
									 // The screen finishes before the reply is parsed. If parsing
									 // later throws, for example because "new_redeems" is missing,
									 // the server-error toast appears and StarActivity is not
									 // started.
									 finish();

									 String missionLog = AppPrefs.getMissionLog(SubMissionChoiceActivity.this);
									 if (missionLog == null) {
										 missionLog = "";
									 }
									 // Sums new redeems, new coupons and newly unlocked normal
									 // missions. The qanda list is forwarded but not counted.
									 int newRedepemcoupon = 0;
									 JSONArray new_redeems = jsonObject.getJSONArray("new_redeems");
									 newRedepemcoupon += new_redeems.length();
									 for (int i = 0; i < new_redeems.length(); i++) {
										 String privilege_id = new_redeems.getJSONObject(i).getString("id");
										 String privilege_txt = new_redeems.getJSONObject(i).getString("name");
									 }
									 if (new_redeems.length() > 0) {
										 // Each log entry has the form "<text with count>;<epoch
										 // seconds>:", added to whatever log was stored before.
										 missionLog += "取得" + new_redeems.length() + "個權限;" + System.currentTimeMillis() / 1000 + ":";
										 _message += "\n取得" + new_redeems.length() + "個權限;";
									 }

									 int new_coupons = jsonObject.getInt("new_coupons");
									 newRedepemcoupon += new_coupons;
									 if (new_coupons > 0) {
										 missionLog += "取得" + new_coupons + "個優惠券;" + System.currentTimeMillis() / 1000 + ":";
										 _message += "\n取得" + new_coupons + "個優惠券;";
									 }


									 Intent intent = new Intent(SubMissionChoiceActivity.this, StarActivity.class);
									 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									 intent.putExtra("gold", goldPoint);
									 intent.putExtra("silver", silverPoint);
									 if (jsonObject.has("new_kid_missions")) {
										 JSONObject new_kid_missions = jsonObject.getJSONObject("new_kid_missions");
										 JSONArray new_normal = new_kid_missions.getJSONArray("normal");
										 JSONArray new_qanda = new_kid_missions.getJSONArray("qanda");
										 String[] normal = new String[new_normal.length()];
										 for (int i = 0; i < new_normal.length(); i++) {
											 normal[i] = new_normal.getString(i);
										 }
										 String[] qanda = new String[new_qanda.length()];
										 for (int i = 0; i < new_qanda.length(); i++) {
											 qanda[i] = new_qanda.getString(i);
										 }
										 intent.putExtra("normal", normal);
										 intent.putExtra("qanda", qanda);
										 newRedepemcoupon += normal.length;
										 if (normal.length > 0) {
											 missionLog += "解鎖" + normal.length + "個任務;" + System.currentTimeMillis() / 1000 + ":";
											 _message += "\n解鎖" + normal.length + "個任務;";
										 }
									 }
									 // The log and the notification flag are written only when
									 // something new was granted. For example, 2 redeems + 0
									 // coupons + 1 mission gives 3, which stores the log.
									 if (newRedepemcoupon > 0) {
										 AppPrefs.setMissionLog(SubMissionChoiceActivity.this, missionLog);
										 AppPrefs.setNotificationReadFlag(SubMissionChoiceActivity.this, String.valueOf(true));
									 }
									 SubMissionChoiceActivity.this.startActivity(intent);
								 } else if(!status){
									 final String dialogMessage=_message;
									 runOnUiThread(new Runnable() {
										 @Override
										 public void run() {
											 // This screen finishes now, so the message is a toast, not a dialog.
											 Toast.makeText(getApplicationContext(), dialogMessage, Toast.LENGTH_LONG).show();
											 finish();
										 }
									 });
								 }
							 } catch (Exception e) {
								 AppUtils.logError(logTag, "onResponse Exception=" + e);
								 runOnUiThread(new Runnable() {
									 @Override
									 public void run() {
										 Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
									 }
								 });
							 }
						 }
					 }

			);
		} catch (Exception e) {

		}
	}
}
