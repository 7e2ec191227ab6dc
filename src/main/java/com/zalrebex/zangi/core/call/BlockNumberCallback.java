/*
 * Contract for a list of blocked numbers: single entries go in and come out as ZangiBlockNumber
 * objects, while bulk add and remove take plain number strings under one shared title.
 */
package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import java.util.List;

public interface BlockNumberCallback extends ZangiService {

	void addBlockNumber(ZangiBlockNumber blockNumber);

	ZangiBlockNumber getBlockNumber(String number);

	List<ZangiBlockNumber> getBlockNumbers();

	void addBlockNumbers(List<String> list, String title);

	void removeBlockNumbers(List<String> list, String title);

	void clearBlockedNumbers();
	
	void onComplete();
}
