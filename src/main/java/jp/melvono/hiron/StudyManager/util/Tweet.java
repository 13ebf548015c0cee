/*
 * Posts the user's study status to Twitter through twitter4j. tweet copies its arguments into
 * instance fields and starts a thread whose shared runnable reads those fields and calls tweetRun,
 * so the fields hold only the latest call's values. tweetRun needs a saved OAuth token, builds a
 * client, and composes a main message: a "studying now" line when done is false, or a
 * subject-and-minutes summary when it is true, each gated by a preference. For a finished session
 * it also checks the subject's daily, weekly, monthly, term or all-period aims and those of the
 * subject with id -1, collecting achievement lines into a second post sent three seconds after the
 * first.
 */
package jp.melvono.hiron.StudyManager.util;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Aim;
import jp.melvono.hiron.StudyManager.database.AimDataSource;
import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Term;
import jp.melvono.hiron.StudyManager.database.TermDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class Tweet {
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	Context con;
	Time time;
	Boolean done;

	/**
	 * Returns at once. The arguments go into fields because the shared runnable takes no
	 * parameters and reads them from there.
	 */
	public void tweet(Context con, Time time, Boolean done) throws TwitterException {
		this.con = con;
		this.time = time;
		this.done = done;
		new Thread(runnable).start();	
	}
	
	/**
	 * Any exception from tweetRun, including network or database errors, is swallowed here, so a
	 * failure produces no post and no report.
	 */
	private Runnable runnable = new Runnable(){
		@Override
		public void run () {
			try {
				tweetRun(con, time, done);
			}
			catch(Exception e) {
				
			}
		}
	};

	/**
	 * Posts nothing when no OAuth token has been saved in preferences.
	 */
	public void tweetRun(Context con, Time time, Boolean done) throws TwitterException {
		AccessToken token = MyPref.loadOAuthToken(con);
		if (token == null) {
			return;
		}

		// permitAll lifts the calling thread's StrictMode restrictions, so the network calls below
		// are not rejected even if tweetRun runs on the main thread.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = 
					new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthAccessToken(token.getToken())
		.setOAuthAccessTokenSecret(token.getTokenSecret())
		.setOAuthConsumerKey(CONSUMER_KEY)
		.setOAuthConsumerSecret(CONSUMER_SECRET);

		Twitter tw = new TwitterFactory(configurationBuilder.build())
				.getInstance();

		// msg is the first post and rmsg holds the achievement lines. When msg stays empty nothing
		// is posted, even if rmsg has text.
		String msg = ""; 
		String rmsg = "";
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		// The hour is not padded and the minutes are, so 9 hours and 5 minutes gives "9:05 ".
		String timePrefix = String.valueOf(hour) + ":" + String.format("%02d", min) + " ";
		if (done == false) {
			if (MyPref.getTweetBefore(con) == true) {
				msg = timePrefix + "勉強なう。";
			}
		}
		else {
			if (MyPref.getTweetAfter(con) == true) {
				SubjectDataSource subjectds = new SubjectDataSource(con);
				subjectds.open();
				Subject subject = subjectds.getSubjectInfo(time.getSubjectId());
				// Subject id -1 is used as the combined entry for all subjects. Its daily, weekly
				// and monthly aims are only checked inside the matching check for the session's
				// own subject.
				Subject all = subjectds.getSubjectInfo(-1);
				TimeDataSource timeds = new TimeDataSource(con);
				timeds.open();
				if (subject != null) {
					int today = this.getToday();
					// The memo is added in parentheses only when the memo preference is on and the
					// memo is non-empty.
					if (MyPref.getTweetMemo(con) && time.getMemo().length() > 0) {
						msg = timePrefix + subject.getName() + "(" + time.getMemo() + ")" + "の勉強を" + time.getTotalTime() + "分したなう。";
					}
					else {
						msg = timePrefix + subject.getName() + "の勉強を" + time.getTotalTime() + "分したなう。";
					}
					// Aims are in hours and are converted to minutes, with the cast dropping any
					// fraction. A goal counts as achieved only when today's total reaches it and
					// the total without this session was still below it, so it is announced once,
					// at the crossing session. For example, with a 1.5 h aim the target is 90; a
					// total of 100 after a 20-minute session gives 80 < 90, so it is announced; a
					// later 15-minute session gives 115 - 15 = 100, so it is not.
					if (subject.getDaylyAim() > 0) {
						boolean achieve = false;
						int daytime = timeds.getTodaysTotalTimes(today, time.getSubjectId());
						int mintime = (int)(subject.getDaylyAim() * 60);
						if (daytime >= mintime) {
							if (daytime - time.getTotalTime() < mintime) {
								achieve = true;
							}
						}
						if (achieve) {
							rmsg = "\n" + subject.getName() + ":" + "本日の目標" + subject.getDaylyAim() + "時間達成！";
						}
						if (all.getDaylyAim() > 0) {
							achieve = false;
							daytime = timeds.getTodaysTotalTimes(today);
							mintime = (int)(all.getDaylyAim() * 60);
							if (daytime >= mintime) {
								if (daytime - time.getTotalTime() < mintime) {
									achieve = true;
								}
							}
							if (achieve) {
								rmsg = rmsg + "\n" + all.getName() + ":" + "本日の目標" + all.getDaylyAim() + "時間達成！";
							}
						}
					}
					// Moves cal back to the latest day whose MyWeek index equals the saved week
					// start. Then date_from is that day and date_end is six days later. For
					// example, a start of 1 and a current index of 3 moves back 2 days; a start of
					// 1 and an index of 0 moves 1 - 0 - 7 = -6 days.
					if (subject.getWeeklyAim() > 0) {
						boolean achieve = false;
						int startMyWeek = MyPref.loadWeekStart(con);
						int myWeek = MyWeek.getMyCalendarWeek(cal);
						if (myWeek < startMyWeek) {
							cal.add(Calendar.DATE, startMyWeek - myWeek - 7);
						}
						else {
							cal.add(Calendar.DATE, startMyWeek - myWeek);
						}
						int y = cal.get(Calendar.YEAR);
						int m = cal.get(Calendar.MONTH) + 1;
						int d = cal.get(Calendar.DATE);
						// Dates are packed as yyyyMMdd integers, so ranges passed to
						// TimeDataSource compare numerically.
						int date_from = Integer.parseInt(String.format("%4d%02d%02d", y, m, d));
						cal.add(Calendar.DATE, 6);
						y = cal.get(Calendar.YEAR);
						m = cal.get(Calendar.MONTH) + 1;
						d = cal.get(Calendar.DATE);
						int date_end = Integer.parseInt(String.format("%4d%02d%02d", y, m, d));
						int weektime =  timeds.getSumTimes(date_from, date_end, time.getSubjectId());
						int mintime = (int)(subject.getWeeklyAim() * 60);
						if (weektime >= mintime) {
							if (weektime - time.getTotalTime() < mintime) {
								achieve = true;
							}
						}
						if (achieve) {
							rmsg = rmsg + "\n" + subject.getName() + ":" + "今週の目標" + subject.getWeeklyAim() + "時間達成！";
						}
						if (all.getWeeklyAim() > 0) {
							achieve = false;
							weektime = timeds.getTotalSumTimes(date_from, date_end);
							mintime = (int)(all.getWeeklyAim() * 60);
							if (weektime >= mintime) {
								if (weektime - time.getTotalTime() < mintime) {
									achieve = true;
								}
							}
							if (achieve) {
								rmsg = rmsg + "\n" + all.getName() + ":" + "今週の目標" + all.getWeeklyAim() + "時間達成！";
							}
						}
					}
					if (subject.getMonthlyAim() > 0) {
						boolean achieve = false;
						// A fresh Calendar is needed here because cal may already have been
						// shifted by the weekly block.
						Calendar now = Calendar.getInstance();
						int y = now.get(Calendar.YEAR);
						int m = now.get(Calendar.MONTH) + 1;
						int date_from = Integer.parseInt(String.format("%4d%02d01", y, m));
						// Day 31 is used as the end for every month. As a numeric upper bound it
						// still covers the last day of shorter months.
						int date_end = Integer.parseInt(String.format("%4d%02d31", y, m));
						int monthtime =  timeds.getSumTimes(date_from, date_end, time.getSubjectId());
						int mintime = subject.getMonthlyAim() * 60;
						if (monthtime >= mintime) {
							if (monthtime - time.getTotalTime() < mintime) {
								achieve = true;
							}
						}
						if (achieve) {
							rmsg = rmsg + "\n" + subject.getName() + ":" + "今月の目標" + subject.getMonthlyAim() + "時間達成！";
						}
						if (all.getMonthlyAim() > 0) {
							achieve = false;
							monthtime =  timeds.getTotalSumTimes(date_from, date_end);
							mintime = all.getMonthlyAim() * 60;
							if (monthtime >= mintime) {
								if (monthtime - time.getTotalTime() < mintime) {
									achieve = true;
								}
							}
							if (achieve) {
								rmsg = rmsg + "\n" + all.getName() + ":" + "今月の目標" + all.getMonthlyAim() + "時間達成！";
							}
						}
					}
					TermDataSource termds = new TermDataSource(con);
					termds.open();
					List<Term> terms = termds.getAllData();
					// When any terms exist, term aims are checked instead of the all-period aims
					// in the else branch.
					if (terms != null && terms.size() != 0) {
						AimDataSource aimds = new AimDataSource(con);
						aimds.open();
						Term term = termds.getTodaysTerm(today);
						if (term != null) {
							// Today's term is looked up in the full list by id, and its aims are
							// read only when it is found there.
							int index = -1;
							Term w;
							for (int i = 0; i < terms.size(); i++) {
								w = terms.get(i);
								if (w.getId() == term.getId()) {
									index = i;
									break;
								}
							}
							if (index >= 0) {
								Aim aim = aimds.getData(subject.getId(), term.getId());
								if (aim != null) {
									boolean achieve = false;
									if (aim.getValue() > 0) {
										int termtime =  timeds.getSubjectSumTimes(subject.getId(), term.getStart(), term.getEnd());
										int mintime = aim.getValue() * 60;
										if (termtime >= mintime) {
											if (termtime - time.getTotalTime() < mintime) {
												achieve = true;
											}
										}
										if (achieve) {
											rmsg = rmsg + "\n" + subject.getName() + ":" + term.getName() + "の目標" + aim.getValue() + "時間達成！";
										}
									}
								}
								// The combined term aim (subject id -1) is checked even when the
								// subject has no term aim, unlike the daily, weekly and monthly
								// combined checks.
								aim = aimds.getData(-1, term.getId());
								if (aim != null) {
									boolean achieve = false;
									if (aim.getValue() > 0) {
										int termtime =  timeds.getTotalSumTimes(term.getStart(), term.getEnd());
										int mintime = aim.getValue() * 60;
										if (termtime >= mintime) {
											if (termtime - time.getTotalTime() < mintime) {
												achieve = true;
											}
										}
										if (achieve) {
											rmsg = rmsg + "\n" + all.getName() + ":" + term.getName() + "の目標" + aim.getValue() + "時間達成！";
										}
									}
								}
							}
						}
						aimds.close();
					}
					else {
						boolean achieve = false;
						if (subject.getTotalyAim() > 0) {
							// All-period totals run from the saved start date to today.
							int datestart = MyPref.loadStartDate(con);
							int totaltime =  timeds.getSubjectSumTimes(subject.getId(), datestart, today);
							int mintime = subject.getTotalyAim() * 60;
							if (totaltime >= mintime) {
								if (totaltime - time.getTotalTime() < mintime) {
									achieve = true;
								}
							}
							if (achieve) {
								rmsg = rmsg + "\n" + subject.getName() + ":" + "全期間の目標" + subject.getTotalyAim() + "時間達成！";
							}
							if (all.getTotalyAim() > 0) {
								achieve = false;
								totaltime = timeds.getTotalSumTimes(datestart);
								mintime = all.getTotalyAim() * 60;
								if (totaltime >= mintime) {
									if (totaltime - time.getTotalTime() < mintime) {
										achieve = true;
									}
								}
								if (achieve) {
									rmsg = rmsg + "\n" + all.getName() + ":" + "全期間の目標" + all.getTotalyAim() + "時間達成！";
								}
							}
						}
					}
					termds.close();
				}
				else {
					// The subject was not found, so msg stays empty and nothing is posted.
					msg = "";
				}
				subjectds.close();
				timeds.close();
			}
			else {
				msg = "";
			}
		}
		String hash = "\n#勉強時間管理";
		// A user tag from preferences is appended after the fixed hashtag.
		if (MyPref.getTweetTag(con).length() > 0) {
			hash = "\n#勉強時間管理 #" + MyPref.getTweetTag(con);
		}
		try {
			if (msg.length() > 0) {
				// StringUtil.limit gets 139 minus the suffix length as the budget for the message
				// text, so the budget shrinks as the tag gets longer.
				tw.updateStatus(StringUtil.limit(msg, 139 - hash.length()) + hash);
				if (rmsg.length() > 0) {
		            // Waits three seconds between the main post and the achievement post.
		            Thread.sleep(3000);
					tw.updateStatus(StringUtil.limit(rmsg, 139 - hash.length()) + hash);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns today as a yyyyMMdd integer, matching the date keys passed to the data sources.
	 */
	private int getToday() {
		// 現在の日付を取得
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DATE);
		return Integer.parseInt(String.format("%4d%02d%02d", y, m, d));
	}
}
