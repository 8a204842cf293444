package com.dranevex.sia.pojo;

import java.lang.reflect.Method;

/**
 * Settings for one Hessian call: the service address, its interface, the method to call and the
 * Hessian proxy it is called on.
 */
public class HessianConfig {

	public String businessCode;
	public String hessianUrl;
	public String hessianPath;//接口类名
	public String hessianMethodname;
	public Method method;
	public Object clazz;//Hessian代理对象

	public void setBusinessCode(String businessCode) {
		this.businessCode = businessCode;
	}

	public String getHessianUrl() {
		return hessianUrl;
	}

	public void setHessianUrl(String hessianUrl) {
		this.hessianUrl = hessianUrl;
	}

	public String getHessianPath() {
		return hessianPath;
	}

	public void setHessianPath(String hessianPath) {
		this.hessianPath = hessianPath;
	}

	public String getHessianMethodname() {
		return hessianMethodname;
	}

	public void setHessianMethodname(String hessianMethodname) {
		this.hessianMethodname = hessianMethodname;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public Object getClazz() {
		return clazz;
	}

	public void setClazz(Object clazz) {
		this.clazz = clazz;
	}
}
