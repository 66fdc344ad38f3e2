/* Stand-in for Tencent's place-search service (its server cannot be had): base of the answers. */
package com.tencent.lbssearch.httpresponse;

public class BaseObject {
}
