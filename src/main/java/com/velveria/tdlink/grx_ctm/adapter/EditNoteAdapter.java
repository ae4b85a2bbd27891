/*
 * Feeds an Android list view with note rows, grouped under date headers, and each row shows a
 * time, a type icon and optional result text. The constructor copies the given notes and builds
 * mShowTitle, a parallel list of header flags. addNote, updateNote and removeNote keep that list
 * in step through refreshTitleList. getView binds the rows and pads the list to ten rows. Clicking
 * a note row highlights it, stores mSelectedItem and reports the position through
 * OnResultListener. Notes are matched by equals in addNote, and by measure time to the minute in
 * removeNote and setSelectedNoteVo.
 */
package com.velveria.tdlink.grx_ctm.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velveria.tdlink.grx_ctm.R;
import com.velveria.tdlink.grx_ctm.service.DataService;
import com.velveria.tdlink.grx_ctm.util.DateUtils;
import com.velveria.tdlink.grx_ctm.vo.MedicalRecordNoteVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EditNoteAdapter extends BaseAdapter {

	/**
	 * Cached child views of one inflated row, stored as the row view's tag.
	 */
	public static class ViewHolder {
		/**
		 * Rewritten on every bind, so the shared click listener knows which row a recycled view
		 * currently shows.
		 */
		public int position;

		public LinearLayout mLlTitle;

		public TextView mTvDate;

		public LinearLayout mLlBody;

		private ImageView mIvBody;

		public TextView mTvTime;

		public TextView mTvNote;

		public LinearLayout mLlResult;
	}

	private LayoutInflater mInflater;

	private Fragment mFragment;

	private List<MedicalRecordNoteVO> mNotes;

	/**
	 * One flag per entry of mNotes, at the same index, where true means the row shows a date
	 * header; it must stay the same length as mNotes, which is why every insert and removal
	 * touches both lists.
	 */
	private List<Boolean> mShowTitle;

	private OnResultListener mHandler;

	/**
	 * Index of the highlighted note, or -1 for no selection.
	 */
	private int mSelectedItem = -1;

	/**
	 * Row view last highlighted, either by a click or by getView binding the selected position;
	 * the click listener clears its background before highlighting the new row.
	 */
	private View mPrevSelectedItem;

	/**
	 * Minimum number of rows that getCount reports; rows past the last note are drawn as blank
	 * padding.
	 */
	private final int mRowCount = 10; // for 10 rows

	public EditNoteAdapter(Fragment fragment, DataService service,
			List<MedicalRecordNoteVO> notes, OnResultListener handler,
			int selectedPosition) {

		mFragment = fragment;
		mInflater = (LayoutInflater) fragment.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mSelectedItem = selectedPosition;
		mHandler = handler;

		mNotes = new ArrayList<MedicalRecordNoteVO>();
		mNotes.addAll(notes);

		MedicalRecordNoteVO prevVo;
		MedicalRecordNoteVO vo;

		mShowTitle = new ArrayList<Boolean>();

		// With no notes the constructor returns early and mShowTitle stays empty.
		if (mNotes.size() > 0) {
			prevVo = mNotes.get(0);
			mShowTitle.add(true);
		} else
			return;

		// A later note gets a header only when its date differs from prevVo, and prevVo advances
		// only on a new header, so each note is compared with the note that opened the current
		// date group; example: dates A, A, B give true, false, true.
		for (int i = 1; i < mNotes.size(); i++) {
			vo = mNotes.get(i);

			if (isDiffDate(vo, prevVo)) {
				mShowTitle.add(true);
				prevVo = vo;
			} else
				mShowTitle.add(false);
		}

	}

	public int getCount() {
		// Example: 3 notes give 10 rows, and 12 notes give 12.
		return (mNotes == null || mNotes.size() < mRowCount) ? mRowCount : mNotes.size();
	}

	/**
	 * Returns the position itself, not the note.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Clicks on padding rows, at or past the note count, are ignored.
			if (((ViewHolder) v.getTag()).position < mNotes.size()) {
				// 不同欄位也要刷新判斷的資訊
				if (mSelectedItem != ((ViewHolder) v.getTag()).position) {
					mSelectedItem = ((ViewHolder) v.getTag()).position;
				}

				// The old highlight is cleared directly on its view instead of through
				// notifyDataSetChanged, so only two rows change.
				if (mPrevSelectedItem != null) {
					ViewHolder holder = (ViewHolder) mPrevSelectedItem.getTag();

					holder.mLlBody
							.setBackgroundResource(android.R.color.transparent);
				}

				if (mSelectedItem != -1) {
					mPrevSelectedItem = v;

					ViewHolder holder = (ViewHolder) mPrevSelectedItem.getTag();

					holder.mLlBody
							.setBackgroundResource(R.drawable.note_block4_selected);

					mHandler.OnResult(mSelectedItem);
				} else
					mPrevSelectedItem = null;
			}
		}
	};

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Inflates and caches child views only for a new row; a recycled convertView reuses the
		// ViewHolder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.edit_note_content, null);

			holder.mLlTitle = (LinearLayout) convertView
					.findViewById(R.id.ll_title);
			holder.mTvDate = (TextView) convertView.findViewById(R.id.tv_date);

			holder.mLlBody = (LinearLayout) convertView
					.findViewById(R.id.ll_body);
			holder.mIvBody = (ImageView) convertView
					.findViewById(R.id.iv_baby);
			holder.mTvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.mTvNote = (TextView) convertView
					.findViewById(R.id.tv_result);
			holder.mLlResult = (LinearLayout) convertView
					.findViewById(R.id.ll_result);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The background is reset on every bind because a recycled view may still carry the
		// highlight of another position.
		if (position == mSelectedItem) {
			holder.mLlBody
					.setBackgroundResource(R.drawable.note_block4_selected);
			mPrevSelectedItem = convertView;
		} else
			holder.mLlBody.setBackgroundResource(android.R.color.transparent);

		holder.position = position;

		if (position < mNotes.size()) {
			holder.mLlBody.setVisibility(View.VISIBLE);

			MedicalRecordNoteVO vo;
			vo = mNotes.get(position);
			Calendar cal = Calendar.getInstance();

			cal.setTimeInMillis(vo.getMeasureDateTime());

			// Header date and time come from the measure time, formatted with the activity's
			// current locale.
			Locale locale = mFragment.getActivity().getResources()
					.getConfiguration().locale;

			String dateStr = DateUtils.getDateString(
					mFragment.getActivity(), locale, cal.getTime(), false,
					false);
			String timeStr = DateUtils.getTimeString(mFragment.getActivity(),
					cal.getTime());

			// 判斷前後兩筆資料是否相差日期，才顯示Title row
			if (!mShowTitle.get(position)) {
				holder.mLlTitle.setVisibility(View.GONE);
			} else {
				holder.mTvDate.setText(dateStr);
				holder.mLlTitle.setVisibility(View.VISIBLE);
			}

			holder.mTvTime.setText(timeStr);

			vo.getContent();
			// Content is stored as "type;;;note". Example: "2;;;Fever" gives the event icon and
			// the note text Fever. "1" or "1;;;" gives the medication icon and a hidden result
			// area, since String.split drops trailing empty strings. Any type other than 1 or 2
			// gets the diagnosis icon.
			String[] splits = vo.getContent().split(";;;");
			if (splits.length > 0) {
				int type = Integer.valueOf(splits[0]);

				switch (type) {
				case 1:
					holder.mIvBody
							.setImageResource(R.drawable.note_icon_medication);
					break;

				case 2:
					holder.mIvBody.setImageResource(R.drawable.note_icon_event);
					break;

				default:
					holder.mIvBody
							.setImageResource(R.drawable.note_icon_diagnosis);
					break;
				}
			}
			// Result text shows only when a non-empty second part exists; otherwise the area is
			// INVISIBLE and keeps its space in the layout.
			if (splits.length > 1) {
				String noteStr = splits[1];
				if (!TextUtils.isEmpty(noteStr)) {
					holder.mLlResult.setVisibility(View.VISIBLE);
					holder.mTvNote.setText(noteStr);
				} else
					holder.mLlResult.setVisibility(View.INVISIBLE);
			} else
				holder.mLlResult.setVisibility(View.INVISIBLE);

		} else {
			// Padding rows drop the header entirely but keep the body's space in the layout, so
			// they show as blank rows.
			holder.mLlTitle.setVisibility(View.GONE);
			holder.mLlBody.setVisibility(View.INVISIBLE);
		}
		// Every row gets the listener, and onClick itself skips padding rows.
		convertView.setOnClickListener(mOnClickListener);
		return convertView;
	}

	public static interface OnResultListener {
		public void OnResult(int position);
	}

	public int getSelectedPosition() {
		return mSelectedItem;
	}

	/**
	 * Selects the note whose measure time falls in the same minute as timeInMillis, or clears the
	 * selection for 0 or no match, then redraws and returns the new index or -1.
	 */
	public int setSelectedNoteVo(long timeInMillis) {

		if (timeInMillis == 0) {
			mSelectedItem = -1;

		} else {
			int findIdx = indexOfNoteList(mNotes, timeInMillis);
			if (findIdx != -1) {
				if (mSelectedItem != findIdx) {
					mSelectedItem = findIdx;
				}
			} else {
				mSelectedItem = -1;
			}
		}

		notifyDataSetChanged();

		return mSelectedItem;
	}

	/**
	 * Finds a note by List.indexOf, that is by equals; returns -1 for a null note or an empty
	 * list.
	 */
	public int indexOfNoteList(MedicalRecordNoteVO vo) {
		int result = -1;
		if (vo != null && mNotes != null && mNotes.size() > 0) {
			result = mNotes.indexOf(vo);
		}

		return result;
	}

	/**
	 * Linear search for the first note whose time, with seconds zeroed on both sides, DateUtils
	 * reports as zero minutes apart and which has the same minute-of-hour field. Returns -1 for a
	 * time of -1, a null or empty list, or no match.
	 */
	public static int indexOfNoteList(List<MedicalRecordNoteVO> notes,
			long timeMillis) {
		int result = -1;
		if (timeMillis != -1 && notes != null && notes.size() > 0) {
			long defferenceInMinutes;
			Calendar timeCal = Calendar.getInstance();
			Calendar noteCal = Calendar.getInstance();
			for (int i = 0; i < notes.size(); i++) {
				MedicalRecordNoteVO vo = notes.get(i);

				timeCal.setTimeInMillis(timeMillis);
				noteCal.setTimeInMillis(vo.getMeasureDateTime());

				timeCal.set(Calendar.SECOND, 0);
				noteCal.set(Calendar.SECOND, 0);
				defferenceInMinutes = DateUtils.calculateDefferenceInMinutes(
						timeCal.getTimeInMillis(),
						noteCal.getTimeInMillis());
				if (defferenceInMinutes == 0
						&& timeCal.get(Calendar.MINUTE) == noteCal
								.get(Calendar.MINUTE)) {
					result = i;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Returns the index of the first note for which isDiffMinute(note, vo) holds, so vo is
	 * inserted before that note; if none holds, vo goes at the end, and an empty list gives 0.
	 */
	public static int getInsertIndex(List<MedicalRecordNoteVO> notes,
			MedicalRecordNoteVO vo) {
		int result = notes.size();

		if (notes != null) {
			MedicalRecordNoteVO vo2;

			for (int i = 0; i < notes.size(); i++) {
				vo2 = notes.get(i);
				if (isDiffMinute(vo2, vo)) {
					result = i;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * True only when calculateDefferenceInMinutes2 gives a non-negative value and the times differ
	 * in minute, hour of day or day of month; month and year are not compared. The start time gets
	 * second 0 and the end time second 1 before the difference is taken.
	 */
	public static boolean isDiffMinute(MedicalRecordNoteVO startVo,
			MedicalRecordNoteVO endVo) {
		boolean result = false;

		long defferenceInMinutes;
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(startVo.getMeasureDateTime());
		startCal.set(Calendar.SECOND, 0);

		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(endVo.getMeasureDateTime());
		endCal.set(Calendar.SECOND, 1);

		defferenceInMinutes = DateUtils.calculateDefferenceInMinutes2(
				startCal.getTimeInMillis(), endCal.getTimeInMillis());
		if (defferenceInMinutes >= 0) {
			if (startCal.get(Calendar.MINUTE) != endCal.get(Calendar.MINUTE)) {
				result = true;
			} else if (startCal.get(Calendar.HOUR_OF_DAY) != endCal
					.get(Calendar.HOUR_OF_DAY)
					|| startCal.get(Calendar.DAY_OF_MONTH) != endCal
							.get(Calendar.DAY_OF_MONTH)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * 判斷兩筆MedicalRecordNoteVO是否為不同天，不同天才要顯示Title
	 */
	public boolean isDiffDate(MedicalRecordNoteVO startVo,
			MedicalRecordNoteVO endVo) {
		boolean result = false;

		long defferenceInMinutes;
		// Both times are cut to midnight, with milliseconds left as they are. A true result needs
		// a non-negative day difference and a different day, month or year.
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(startVo.getMeasureDateTime());
		startCal.set(Calendar.HOUR_OF_DAY, 0);
		startCal.set(Calendar.MINUTE, 0);
		startCal.set(Calendar.SECOND, 0);

		Calendar endCal = Calendar.getInstance();
		endCal.setTimeInMillis(endVo.getMeasureDateTime());
		endCal.set(Calendar.HOUR_OF_DAY, 0);
		endCal.set(Calendar.MINUTE, 0);
		endCal.set(Calendar.SECOND, 0);

		defferenceInMinutes = DateUtils.calculateDifferenceDays(
				startCal.getTime(), endCal.getTime());
		if (defferenceInMinutes >= 0) {
			if (startCal.get(Calendar.DAY_OF_MONTH) != endCal
					.get(Calendar.DAY_OF_MONTH)) {
				result = true;
			} else if (startCal.get(Calendar.MONTH) != endCal
					.get(Calendar.MONTH)
					|| startCal.get(Calendar.YEAR) != endCal
							.get(Calendar.YEAR)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Recomputes header flags only around insertIdx after a change; rows further down are not
	 * revisited.
	 */
	private void refreshTitleList(int insertIdx) {
		if (insertIdx > 0) {
			int refresh_min_idx = insertIdx - 1;
			int refresh_max_idx;
			if (insertIdx < mNotes.size() - 1)
				refresh_max_idx = insertIdx + 1;
			else
				refresh_max_idx = insertIdx;

			MedicalRecordNoteVO prevVo = mNotes.get(refresh_min_idx);
			// Example: with 6 notes and insertIdx 3, rows 3 and 4 are recomputed starting from row
			// 2. Row 4 is compared with row 3 if row 3 got a header, else with row 2. When
			// insertIdx is the last row, only that row is rechecked.
			for (int i = refresh_min_idx + 1; i <= refresh_max_idx; i++) {
				MedicalRecordNoteVO vo = mNotes.get(i);

				if (isDiffDate(vo, prevVo)) {
					mShowTitle.set(i, true);
					prevVo = vo;
				} else
					mShowTitle.set(i, false);
			}

		} else if (insertIdx == 0 && mNotes.size() > 0) {
			// The note at index 0 always has a title, then the following note is rechecked.
			mShowTitle.set(insertIdx, true);
			if (mNotes.size() > insertIdx + 1) {
				MedicalRecordNoteVO prevVo = mNotes.get(insertIdx);
				MedicalRecordNoteVO vo = mNotes.get(insertIdx + 1);

				// Row 1 ends up flagged exactly when isDiffDate(row 0, row 1) is true.
				boolean isDiffDate = isDiffDate(prevVo, vo);
				if (mShowTitle.get(insertIdx + 1)) {
					if (!isDiffDate) {
						mShowTitle.set(insertIdx + 1, false);
					}
				} else {
					if (isDiffDate) {
						mShowTitle.set(insertIdx + 1, true);
					}
				}
			} else if (mNotes.size() > insertIdx) {
				// With a single note this only reasserts row 0's header, which is already set
				// above.
				if (mShowTitle.get(insertIdx))
					;
				else
					mShowTitle.set(insertIdx, true);
			}
		}

	}

	/**
	 * Inserts noteVo at its time position, or returns false if an equal note is already present. A
	 * placeholder true flag keeps mShowTitle aligned until refreshTitleList sets the real value,
	 * and an active selection moves to the new row.
	 */
	public boolean addNote(MedicalRecordNoteVO noteVo) {
		boolean result;

		int findIdx = indexOfNoteList(noteVo);
		int insertIdx;
		if (findIdx == -1) {
			insertIdx = getInsertIndex(mNotes, noteVo);
			mNotes.add(insertIdx, noteVo);
			mShowTitle.add(insertIdx, true);

			if (mSelectedItem != -1 && insertIdx != mSelectedItem) {
				mSelectedItem = insertIdx;
			}

			refreshTitleList(insertIdx);

			notifyDataSetChanged();

			result = true;
		} else
			result = false;

		return result;
	}

	/**
	 * Replaces the note at position, then recomputes its header and the next one; an active
	 * selection moves to position. Returns false when position is at or past the note count.
	 */
	public boolean updateNote(MedicalRecordNoteVO noteVo, int position) {
		boolean result;

		if (mNotes != null && position < mNotes.size()) {
			mNotes.set(position, noteVo);
			mShowTitle.set(position, true);

			if (mSelectedItem != -1 && position != mSelectedItem) {
				mSelectedItem = position;
			}

			refreshTitleList(position);

			notifyDataSetChanged();

			result = true;
		} else
			result = false;

		return result;
	}

	/**
	 * Matches by measure time to the minute rather than by equals, so a different object in the
	 * same minute is removed. The selection is always cleared.
	 */
	public boolean removeNote(MedicalRecordNoteVO noteVo) {
		boolean result = false;
		int findIdx = indexOfNoteList(mNotes, noteVo.getMeasureDateTime());
		if (findIdx != -1) {
			mNotes.remove(findIdx);
			mShowTitle.remove(findIdx);

			if (mSelectedItem != -1) {
				mSelectedItem = -1;
			}

			result = true;

			// The refresh starts one row earlier because the row after the removed one now sits at
			// findIdx and needs checking against its new predecessor. Example: removing index 2
			// refreshes from 1, which rechecks rows 1 and 2.
			refreshTitleList(findIdx > 0 ? findIdx - 1 : 0);

			notifyDataSetChanged();
		}

		return result;
	}
}
