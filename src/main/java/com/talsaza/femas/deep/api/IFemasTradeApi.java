/*
 * Declares the trade operations: login and logout against a counter, the counter list, several
 * account queries, and order placement. Every method returns void and reports its outcome through
 * the IFmTradeListener passed in, so results arrive as callbacks rather than as return values.
 */
package com.talsaza.femas.deep.api;

import android.app.Activity;

import com.talsaza.femas.deep.bean.trade.FmCounter;
import com.talsaza.femas.deep.bean.trade.FmTradeOrder;
import com.talsaza.femas.deep.bean.trade.query.FmFullStopQuery;
import com.talsaza.femas.deep.bean.trade.query.FmMaxOrderNumQuery;
import com.talsaza.femas.deep.bean.trade.query.FmSuperPriceQuery;
import com.talsaza.femas.deep.bean.trade.query.FmTradeQuery;

/**
 * 交易接口
 */
public interface IFemasTradeApi {
    /**
     * The only method here that takes an Activity; per FmCounter's note, the counter's platform
     * type decides how device information is collected before login.
     */
    void tradeLogin(Activity activity, String account, String password, FmCounter counter, IFmTradeListener listener);

    /**
     * Logout is keyed by account ID and counter, the same identity that FmTradeLogout carries.
     */
    void tradeLogout(String accountId, FmCounter counter, IFmTradeListener listener);

    void queryCounter(IFmTradeListener listener);

    void queryOption(FmTradeQuery tradeQuery, IFmTradeListener listener);

    void queryTaoLiOption(FmTradeQuery tradeQuery, IFmTradeListener listener);

    void queryMaxOrderNum(FmMaxOrderNumQuery maxOrderNum, IFmTradeListener listener);

    void queryStopLoss(FmFullStopQuery stopQuery, IFmTradeListener listener);

    void queryCloseYesterdayFirst(FmTradeQuery tradeQuery, IFmTradeListener listener);

    void querySuperPriceTick(FmSuperPriceQuery superPriceQuery, IFmTradeListener listener);

    void tradeOrder(FmTradeOrder orderInfo, IFmTradeListener listener);
}
