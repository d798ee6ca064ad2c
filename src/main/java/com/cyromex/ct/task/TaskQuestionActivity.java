/*
 * Shows a task's questionnaire, collects answers and photos, and submits them; in history mode it
 * shows past answers read-only. On a fresh entry it fetches the questions from the task or history
 * endpoint through the shared responseHandle, which prepares them and builds one QuestionView per
 * question. When returning from the image screen it rebuilds the same views from questions stored
 * in preferences, with no network call. The questions list is the shared state: ids are 1-based
 * positions in it, savePhoto and the image click handler find questions by position, and the list
 * and scroll offset are saved before leaving so onCreate can restore them. Submitting runs
 * checkAnswer, then a confirmation dialog, then save.
 */
package com.cyromex.ct.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.cyromex.ct.CTApp;
import com.cyromex.ct.R;
import com.cyromex.ct.model.PSQDetail;
import com.cyromex.ct.model.PSQPhoto;
import com.cyromex.ct.model.Question;
import com.cyromex.ct.model.Task;
import com.cyromex.ct.network.HttpClient;
import com.cyromex.ct.network.TaskClient;
import com.cyromex.ct.network.TaskHistoryClient;
import com.cyromex.ct.task.view.QuestionView;
import com.cyromex.ct.user.RegisterThreeActivity;
import com.cyromex.ct.util.DialogUtil;
import com.cyromex.ct.util.JSONUtil;
import com.cyromex.ct.util.PhotoUtil;
import com.cyromex.ct.util.PrefUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskQuestionActivity extends Activity implements View.OnClickListener
{
	/**
	 * Shown while the question list loads and dismissed by both callbacks of responseHandle;
	 * save() uses its own local dialog instead.
	 */
	private ProgressDialog progress;
	/**
	 * Answers being edited: read from preferences in onCreate, refilled by responseHandle, changed
	 * by savePhoto and written back by saveQuestion. Position i holds the question whose id is i +
	 * 1.
	 */
	private ArrayList<Question> questions;
	private LinearLayout ll_questions;
	private ScrollView scrollView;
	private Button btn_back;
	private Button btn_save;
	private TextView tv_barTitle;
	private TextView tv_title;
	
	/**
	 * Set only in answer mode; loadQuestion and save() read task.taskId and other task fields.
	 */
	private Task task;
	/**
	 * Set only in history mode, where the save button is hidden.
	 */
	private com.cyromex.ct.model.Activity taskHistory;
	
	/**
	 * Selectors for getViewsByTag: TYPE_BUTTON matches Buttons and TYPE_LAYOUT matches
	 * LinearLayouts.
	 */
	private int TYPE_BUTTON = 0;
	private int TYPE_LAYOUT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		System.out.println("TaskQuestionActivity onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_question);
		
		// Restored first so the rebuild branch below has the list saved before leaving for the
		// image screen; the server branch clears and refills it.
		questions = PrefUtil.readTaskQuestions(TaskQuestionActivity.this);
		
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		btn_save = (Button)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(this);
		
		tv_barTitle = (TextView)findViewById(R.id.tv_barTitle);
		tv_title = (TextView)findViewById(R.id.tv_title);
		// The history flag chooses which extra is read and whether answering is allowed; the same
		// flag is read again wherever the two modes differ.
		if (!PrefUtil.readTaskIsHistory(TaskQuestionActivity.this))
		{
			task = (Task)getIntent().getSerializableExtra("task");
			
			tv_barTitle.setText(R.string.task_questions);
			tv_title.setText(task.title);
		}
		else
		{
			taskHistory = (com.cyromex.ct.model.Activity)getIntent().getSerializableExtra("taskHistory");
			
			tv_barTitle.setText(R.string.history_task_view);
			tv_title.setText(taskHistory.taskTitle);
			
			btn_save.setVisibility(View.GONE);
		}
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		ll_questions = (LinearLayout)findViewById(R.id.ll_questions);
		
		// On a fresh entry the back-from-photo flag is set, the stored scroll offset is reset to 0
		// and questions come from the server; on a return the stored questions are drawn directly.
		if (!PrefUtil.readTaskBackFromTakePhoto(this))
		{
			PrefUtil.writeTaskBackFromTakePhoto(this, true);
			PrefUtil.writeTaskScrollPos(this, 0);
			loadQuestion();
		}
		else
		{
			System.out.println("addQuestionView");
			addQuestionView();
		}
		
		// Message 1000 is posted one second late by addQuestionView and savePhoto, so the new
		// views can lay out before the stored offset is applied.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 1000:
					// restore the saved scroll position
					int pos = PrefUtil.readTaskScrollPos(TaskQuestionActivity.this);
					System.out.println("addQuestionView pos = " + pos);
					scrollView.scrollTo(0, pos);
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Stores the in-memory answers so a recreated activity can rebuild them in addQuestionView.
	 */
	public void saveQuestion()
	{
		PrefUtil.writeTaskQuestions(this, questions);
	}
	
	/**
	 * Stores the vertical offset that message 1000 later restores.
	 */
	public void saveScrollPos()
	{
		PrefUtil.writeTaskScrollPos(this, scrollView.getScrollY());
	}
	
	@Override
	protected void onDestroy()
	{
		System.out.println("TaskQuestionActivity onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		System.out.println("TaskQuestionActivity onPause");
		super.onPause();
		MobclickAgent.onPageEnd( "TaskQuestion" );
        MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		System.out.println("TaskQuestionActivity onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		System.out.println("TaskQuestionActivity onResume");
		super.onResume();
		MobclickAgent.onPageStart( "TaskQuestion" );
        MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		System.out.println("TaskQuestionActivity onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		System.out.println("TaskQuestionActivity onStop");
		super.onStop();
	}

	/**
	 * Depth-first search below root: a child's matching descendants are added before the child
	 * itself, and a ViewGroup child is both searched and tested, so a tagged LinearLayout is found
	 * at any depth. Tags are compared with equals, so only a tag equal to the given String
	 * matches.
	 */
	private ArrayList<View> getViewsByTag(ViewGroup root, String tag, int type)
	{
		ArrayList<View> views = new ArrayList<View>();
	    final int childCount = root.getChildCount();
	    for (int i = 0; i < childCount; i++)
	    {
	        final View child = root.getChildAt(i);
	        if (child instanceof ViewGroup)
	        {
	            views.addAll(getViewsByTag((ViewGroup) child, tag, type));
	        }
	        
	        	if (type == TYPE_BUTTON)
	        	{
	        		if (child instanceof Button)
	        		{
	        			final Object tagObj = child.getTag();
	        			if (tagObj != null && tagObj.equals(tag))
	        			{
	        				views.add(child);
	        			}
	        		}
	        	}
	        	else if (type == TYPE_LAYOUT)
	        	{
	        		if (child instanceof LinearLayout)
	        		{
	        			final Object tagObj = child.getTag();
	        			if (tagObj != null && tagObj.equals(tag))
	        			{
	        				views.add(child);
	        			}
	        		}
	        	}
	    }

	    return views;
	}

	/**
	 * Returns the first Button tagged with the question id, or null when there is none; callers
	 * check for null before setting the photo count.
	 */
	private Button getButton(String tag)
	{
		System.out.println("getButton tag = " + tag);
		ArrayList<View> buttons = getViewsByTag(ll_questions, tag, TYPE_BUTTON);
		if(buttons.size() > 0)
		{
			return (Button)buttons.get(0);
		}
		return null;
	}
	
	/**
	 * Expects a LinearLayout tagged with the question id under ll_questions; with none, get(0)
	 * throws IndexOutOfBoundsException.
	 */
	private LinearLayout getImageLayout(String tag)
	{
		return (LinearLayout)getViewsByTag(ll_questions, tag, TYPE_LAYOUT).get(0);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed capture adds a photo; any other result leaves the question unchanged.
        if (resultCode == Activity.RESULT_OK)
        {
        	savePhoto(requestCode);
        }
    }
	
	private static Handler handler;
	/**
	 * The request code is used directly as the index into questions. The path read from
	 * preferences becomes a file through PhotoUtil.writeToFile, is added to the question, updates
	 * its button count (two photos with takePhotos 3 show "2/3"), and appears as a thumbnail in
	 * the question's image row, whose parent is made visible.
	 */
	private void savePhoto(int requestCode)
	{
		Question question = questions.get(requestCode);
		
		PSQPhoto photo = new PSQPhoto();
		String photoPath = PrefUtil.readTaskPhotoPath(this);
		photo.photoPath = PhotoUtil.writeToFile(photoPath);
		photo.questionId = String.valueOf(question.id);
		
		question.photos.add(photo);
		
		Button btn = getButton(String.valueOf(question.id));
		if (btn != null)
		{
			btn.setText(String.valueOf(question.photos.size()) + "/" + question.takePhotos);
		}
		
		ImageView imageView = createImageView();
		imageView.setOnClickListener(imageListener);
		imageView.setTag(photo);
		imageView.setImageBitmap(PhotoUtil.decodeFile(photo.photoPath));
		
		LinearLayout layout = getImageLayout(String.valueOf(question.id));
		layout.addView(imageView);
		((View)layout.getParent()).setVisibility(View.VISIBLE);
		
		// The delayed message lets the new thumbnail lay out before the stored scroll offset is
		// applied.
		new Thread(new Runnable()
        {
			@Override
			public void run()
			{
				System.out.println("Runnable");
				handler.sendEmptyMessageDelayed(1000, 1000);
			}
        }).start();
	}
	
	/**
	 * Opens the image screen for the tapped thumbnail. The question index is the 1-based
	 * questionId minus one, so "3" gives index 2, and the photo index is its place in that
	 * question's list. Answers and scroll offset are saved and the back-from-photo flag set before
	 * finishing, so the next onCreate rebuilds from preferences instead of reloading.
	 */
	private android.view.View.OnClickListener imageListener = new android.view.View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			PSQPhoto photo = (PSQPhoto)v.getTag();
			int questionIndex = Integer.valueOf(photo.questionId).intValue() - 1;
			Question question = questions.get(questionIndex);
			int photoIndex = question.photos.indexOf(photo);
			
			Intent intent = new Intent(TaskQuestionActivity.this, TaskImageActivity.class);
			intent.putExtra("photoIndex", photoIndex);
			intent.putExtra("questionIndex", questionIndex);
			
			if (!PrefUtil.readTaskIsHistory(TaskQuestionActivity.this))
			{
				intent.putExtra("task", task);
			}
			else
			{
				intent.putExtra("taskHistory", taskHistory);
			}
			saveQuestion();
			saveScrollPos();
			PrefUtil.writeTaskBackFromTakePhoto(TaskQuestionActivity.this, true);
			startActivity(intent);
			finish();
		}
    };
    
    /**
     * setAdjustViewBounds lets the 600 by 200 pixel limits take effect while keeping each
     * thumbnail's aspect ratio.
     */
    private ImageView createImageView()
    {
		ImageView imageView = new ImageView(this);
		imageView.setAdjustViewBounds(true);
		imageView.setMaxHeight(200);
		imageView.setMaxWidth(600);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 10, 10, 10);
		imageView.setLayoutParams(lp);
		
		return imageView;
    }
	
	/**
	 * Adds one view per question in list order, fills each question's image row from its photos,
	 * and in answer mode sets the "taken/required" count on the photo button.
	 */
	private void addQuestionView()
	{
		String userId = PrefUtil.readLoginUserId(this);
		
		for (int i = 0; i< questions.size(); i++)
		{
			Question question = questions.get(i);
			QuestionView questionView = new QuestionView(this, question);
			View view = questionView.getQuestionView();
			
			if (view != null)
			{
				ll_questions.addView(questionView.getQuestionView());
			}
			
			if (question.photos.size() > 0)
			{
				LinearLayout layout = getImageLayout(String.valueOf(question.id));
				
				for (PSQPhoto photo : question.photos)
				{
					ImageView imageView = createImageView();
					
					// History photos are fetched from photo_url plus the user id and stored file
					// name, with a placeholder until they arrive; in answer mode they are decoded
					// from local files.
					if (PrefUtil.readTaskIsHistory(this))
					{
						UrlImageViewHelper.setUrlDrawable(imageView, ((CTApp)getApplicationContext()).photo_url + userId + "/" + photo.photoPath, R.drawable.placeholder);
						imageView.setOnClickListener(imageListener);
						imageView.setTag(photo);
					}
					else
					{
						imageView.setOnClickListener(imageListener);
						imageView.setTag(photo);
						imageView.setImageBitmap(PhotoUtil.decodeFile(photo.photoPath));
					}
					layout.addView(imageView);
				}
				((View)layout.getParent()).setVisibility(View.VISIBLE);
			}
			
			if (!PrefUtil.readTaskIsHistory(this))
			{
				Button btn = getButton(String.valueOf(question.id));
				if (btn != null)
				{
					btn.setText(String.valueOf(question.photos.size()) + "/" + question.takePhotos);
				}
			}
		}
		
		new Thread(new Runnable()
        {
			@Override
			public void run()
			{
				System.out.println("Runnable");
				handler.sendEmptyMessageDelayed(1000, 1000);
			}
        }).start();
	}
	
	/**
	 * Both modes share responseHandle; only the endpoint and its parameters differ.
	 */
	private void loadQuestion()
	{
		progress = DialogUtil.showProgess(this);
		
		if (!PrefUtil.readTaskIsHistory(this))
		{
			TaskClient.task(task.taskId, responseHandle);
		}
		else
		{
			String userId = PrefUtil.readLoginUserId(this);
			TaskHistoryClient.history(userId, taskHistory.taskId, responseHandle);
		}
	}
	
	/**
	 * On resultcode "0" the question list is replaced; any other code shows a no-data message
	 * chosen by mode.
	 */
	private JsonHttpResponseHandler responseHandle = new JsonHttpResponseHandler()
	{
		@Override
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
		{
			progress.dismiss();
			System.out.println("TaskQuestionActivity loadQuestion response=" + response.toString());
			if (JSONUtil.stringForKey(response, "resultcode").equals("0"))
	        {
				questions.clear();
				
				JSONArray results = JSONUtil.arrayForKey(response, "result");
				
				for (int i = 0; i < results.length(); i++)
				{
					// An entry that fails to parse is skipped; because each id is taken from the
					// list size, the remaining ids still match positions.
					try
					{
						JSONObject child = results.getJSONObject(i);
						
						Question question = new Question(child);
						
						// Ids are 1-based positions in questions. The photo click handler relies on
						// this mapping.
						question.id = questions.size() + 1;
						
						// In answer mode every single-choice, multiple-choice and rating option
						// starts at "0" and the one fill-in blank starts empty, which checkAnswer
						// treats as unanswered.
						if (!PrefUtil.readTaskIsHistory(TaskQuestionActivity.this))
						{
							//初始化
							switch (Integer.valueOf(question.type))
							{
							case 2://单选题
								for (int j = 0; j < question.options.size (); j++)
								{
									question.options.get(j).result = "0";
								}
								break;
								
							case 3://多选题
								for (int j = 0; j < question.options.size (); j++)
								{
									question.options.get(j).result = "0";
								}
								break;
								
							case 5://评价题
								for (int j = 0; j < question.options.size (); j++)
								{
									question.options.get(j).result = "0";
								}
								break;
								
							case 6://填空题
								//只要一个填空
								question.options.get(0).result = "";
								break;
								
							case 7://拍照题
								break;

							default:
								break;
							}
						}
						
						// Answer mode drops photos from the payload so only new captures count;
						// history mode stamps each photo with the new id so the click handler can
						// find its question.
						if (!PrefUtil.readTaskIsHistory(TaskQuestionActivity.this))
						{
							question.photos.clear();
						}
						else
						{
							for (PSQPhoto photo : question.photos)
							{
								photo.questionId = String.valueOf(question.id);
							}
						}
						
						questions.add(question);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				
				addQuestionView();
	        }
			else
			{
				DialogUtil.alertNoTitle(TaskQuestionActivity.this, PrefUtil.readTaskIsHistory(TaskQuestionActivity.this) ? R.string.no_history_data : R.string.no_question_data);
			}
	    }

		@Override
	    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
		{
			progress.dismiss();
			DialogUtil.alertNoTitle(TaskQuestionActivity.this, R.string.http_request_failure);
	    }
	};
	
	/**
	 * Stops at the first incomplete question and shows one message. Type 6 needs text in every
	 * option, type 2 needs an option with result "1", and every question needs at least takePhotos
	 * photos: takePhotos "2" with one photo fails. Other types get no selection check.
	 */
	private boolean checkAnswer()
	{
		boolean ret = true;
		for (int i = 0; i < questions.size(); i++)
		{
			Question question = questions.get(i);
			
			if (question.type.equals("6"))//填空题
			{
				for (PSQDetail detail : question.options)
				{
					if (detail.result.length() == 0)
					{
						ret = false;
						break;
					}
				}
				if (ret == false)
				{
					DialogUtil.alertNoTitle(this, "您还有未完成的填空题。");
					break;
				}
			}
			else if (question.type.equals("2"))//单选题
			{
				boolean flag = false;
				for (PSQDetail detail : question.options)
				{
					if (detail.result.equals("1"))
					{
						flag = true;
						break;
					}
				}
				if (!flag)
				{
					ret = false;
					DialogUtil.alertNoTitle(this, "您还有未完成的单选题。");
					break;
				}
			}
			
			if (question.photos.size() < Integer.valueOf(question.takePhotos))//拍照题
			{
				ret = false;
				DialogUtil.alertNoTitle(this, "您还有拍照没有完成。");
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Builds one JSON object per question with its options and Base64 photo data, then submits
	 * them with the task's id, reserveUser and title.
	 */
	private void save()
	{
		JSONArray resultsArray = new JSONArray();
		for (int i = 0; i < questions.size(); i++)
		{
			Question question = questions.get(i);
			
			JSONObject data = new JSONObject();
			try
			{
				data.put("taskId", question.taskId);
				data.put("questionId", question.questionId);
				
				JSONArray ops = new JSONArray();
				for (PSQDetail detail : question.options)
				{
					JSONObject op = new JSONObject();
					op.put("optionId", detail.optionId);
					// For fill-in questions the typed text goes in optionTitle with value fixed at
					// "1"; other types send the option title and its "0" or "1" result.
					if (question.type.equals("6"))
					{
						op.put("optionTitle", detail.result);
						op.put("value", "1");
					}
					else
					{
						op.put("optionTitle", detail.title);
						op.put("value", detail.result);
					}
					ops.put(op);
				}
				data.put("options", ops);
				
				JSONArray photos = new JSONArray();
				for (PSQPhoto detail : question.photos)
				{
					JSONObject photo = new JSONObject();
					String str = PhotoUtil.bitmapToBase64(detail.photoPath);
					Log.i("str", "" + str.length());
					photo.put("photoData", str);
					photos.put(photo);
				}
				data.put("photos", photos);
			}
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			
			resultsArray.put(data);
		}
		
		final ProgressDialog progress = DialogUtil.showProgess(this);
		TaskClient.saveQuestion(task.taskId, task.reserveUser, task.title, resultsArray, new JsonHttpResponseHandler()
		{
			@Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
			{
				progress.dismiss();
				if (JSONUtil.stringForKey(response, "resultcode").equals("0"))
		        {
					// The answers are stored, so the photo files are no longer needed.
					PhotoUtil.removeAllPhotoFile();
					// An empty taobao field in the user info brings up a prompt to set the
					// account; every dialog choice marks the return from the question screen and
					// finishes with RESULT_OK.
					String alipay = ((CTApp)getApplication()).userinfo.taobao;
					if(TextUtils.isEmpty(alipay))
					{
						new AlertDialog.Builder(TaskQuestionActivity.this).setTitle("提示").setMessage("任务已经提交成功，但您尚未设置支付宝帐号，可能影响您的奖金收入。现在去设置支付宝帐号吗？")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("现在设置", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PrefUtil.writeTaskBackFromQuestion(TaskQuestionActivity.this, true);
								Intent it = new Intent(TaskQuestionActivity.this, RegisterThreeActivity.class);
								it.putExtra("origin", 2);
								startActivity(it);
								setResult(Activity.RESULT_OK);
								finish();
							}
						}).setNegativeButton("以后再说", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PrefUtil.writeTaskBackFromQuestion(TaskQuestionActivity.this, true);
								setResult(Activity.RESULT_OK);
								finish();
							}
						}).show();
					}
					else
					{
						new AlertDialog.Builder(TaskQuestionActivity.this).setTitle("").setMessage(R.string.answer_submit_succeed)
						.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								PrefUtil.writeTaskBackFromQuestion(TaskQuestionActivity.this, true);
								setResult(Activity.RESULT_OK);
								finish();
							}
						}).show();
					}
		        }
				else
				{
					System.out.println("TaskQuestionActivity saveQuestion response=" + response.toString());
					DialogUtil.alertNoTitle(TaskQuestionActivity.this, R.string.answer_submit_failed);
				}
		    }

			@Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
			{
				progress.dismiss();
				DialogUtil.alertNoTitle(TaskQuestionActivity.this, R.string.http_request_failure);
		    }
		});
	}
	
	@Override
	public void onClick(View v)
	{
		// A persistent cookie store is attached to the shared client on every click, before either
		// action.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);        
        HttpClient.getClient().setCookieStore(myCookieStore);
        
		switch (v.getId())
		{
		case R.id.btn_back:
			// In answer mode leaving discards the answers, so it asks first, and confirming
			// deletes all stored photo files; history mode leaves at once.
			if (!PrefUtil.readTaskIsHistory(TaskQuestionActivity.this))
			{
				new AlertDialog.Builder(this).setTitle(R.string.work_experience_prompt_title).setMessage(R.string.lost_answer_prompt)
				.setNegativeButton("否", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).setPositiveButton("是", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						TaskQuestionActivity.this.finish();
						PhotoUtil.removeAllPhotoFile();
					}
				}).show();
			}
			else
			{
				finish();
			}
			break;
		case R.id.btn_save:
			// Validation runs before the confirmation dialog, so save() only runs after
			// checkAnswer passes.
			if (checkAnswer())
			{
				new AlertDialog.Builder(this).setTitle(R.string.work_experience_prompt_title).setMessage(R.string.submit_answer_prompt)
				.setNegativeButton("否", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).setPositiveButton("是", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						save();
					}
				}).show();
			}
			break;
		}
	}
}
