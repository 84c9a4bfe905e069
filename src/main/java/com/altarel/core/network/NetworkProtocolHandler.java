package com.altarel.core.network;

abstract public class NetworkProtocolHandler {
    /// 프로토콜 요청
	public NetworkPdu m_req = null;
	/// 프로토콜 응답
	public NetworkPdu m_res = null;
	/// 접속 URL
	public String     m_sUrl = null;
	/// 요청시 에러(자신 모듈 내에서의 에러, 기존 고유와 같이 사용됨)
	public int        m_nReqError = 0;

	public NetworkProtocolHandler() {}
	public abstract void onData(int nCommand, NetworkEvent nEvent);
	public int getRequestError() { return m_nReqError; }

	// 요청 에러 코드를 처리 방식 코드로 변환
	public int getAction() {
		// Request error 0 maps to action 0; any code not listed below, negatives included, falls
		// to the default action 4.
		if (m_nReqError == 0)
			return 0;

		switch(m_nReqError) {
			case 10006:
			case 10008:
			case 10010:
				return 3;
			case 10011:
				return 2;
			case 10012:
			case 10013:
				return 7;
			case 10100:
			case 10101:
			case 10102:
			case 10103:
			case 10104:
			case 10105:
			case 10106:
			case 10107:
			case 10108:
				return 5;
			case 10200:
			case 10201:
			case 10202:
			case 10203:
			case 10204:
			case 10205:
			case 10206:
			case 10207:
			case 10208:
			case 10301:
			case 10302:
				return 6;
			default:
				return 4;
		}
	}
}
