/*
 * Type that extends IBookApiHelp without adding any methods of its own.
 */
package com.torneno.qxh.net;

public interface IDataManager extends  IBookApiHelp{
}
