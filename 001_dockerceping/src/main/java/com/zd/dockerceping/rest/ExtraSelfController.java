/*
 * Exposes one endpoint, /extra/envRestart, which hands straight to CpTaskSelfService.envRestart
 * and returns an empty body. Because no HTTP method is specified, the mapping accepts any method.
 */
package com.zd.dockerceping.rest;

import com.zd.dockerceping.service.CpTaskSelfService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/extra")
public class ExtraSelfController {

    @Autowired
    private CpTaskSelfService cpTaskSelfService;

    @RequestMapping("/envRestart")
    public void envRestart() {
        cpTaskSelfService.envRestart();
    }
}
