package com.nhn.android.appstore.iap.result;

/**
 * Stand-in for the Naver in-app SDK's result: the request it answers, the JSON result and the
 * JSON extra value.
 */
public class NIAPResult {

	public enum RequestType {
		PAYMENT("payment"), LICENSES("licenses");

		private String desc;

		RequestType(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return desc;
		}
	}

	private RequestType requestType;
	private String result;
	private String extraValue;

	public NIAPResult(RequestType requestType, String result, String extraValue) {
		this.requestType = requestType;
		this.result = result;
		this.extraValue = extraValue;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public String getResult() {
		return result;
	}

	public String getExtraValue() {
		return extraValue;
	}
}
