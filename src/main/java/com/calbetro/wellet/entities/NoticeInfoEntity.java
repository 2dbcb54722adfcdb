/*
 * Notice response read through Gson, with a list of notices under list and a single notice under
 * info. Each NoticeInfo has read-only getters for its sequence, time stamp, detail and title.
 */
package com.calbetro.wellet.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NoticeInfoEntity implements Serializable {
	@SerializedName("result_code") public String result_code;
    @SerializedName("list") public List<NoticeInfo> notice_list;
    @SerializedName("info") public NoticeInfo last_notice;

	public static class NoticeInfo implements Serializable {

		@SerializedName("seq") public int seq;
		/**
		 * The JSON key is modified_time even though the field is named createTimeStamp.
		 */
		@SerializedName("modified_time") public long createTimeStamp;
		@SerializedName("detail") public String detail;
		@SerializedName("title") public String title;

		public int getSeq()
		{
			return seq;
		}

		public long getCreateTimeStamp()
		{
			return createTimeStamp;
		}

		public String getDetail()
		{
			return detail;
		}

		public String getTitle()
		{
			return title;
		}
	}
}
