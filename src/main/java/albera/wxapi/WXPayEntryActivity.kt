package albera.wxapi

/** WeChat starts this activity with its reply to a payment. */
class WXPayEntryActivity : WXEntryActivity()
