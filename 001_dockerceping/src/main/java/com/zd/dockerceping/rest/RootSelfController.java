/*
 * Thin REST layer under /self that forwards each request to CpTaskSelfService and wraps or passes
 * back its result. Parameter c carries the score command, cycle carries the evaluation cycle, and
 * multipart part f carries the authorization bytes. The file endpoints return the service's
 * ResponseEntity unchanged, and the page endpoint returns raw HTML bytes. Endpoints mapped with
 * @RequestMapping answer any HTTP method, while the others accept only GET or POST.
 */
package com.zd.dockerceping.rest;

import com.zd.dockerceping.service.CpTaskSelfService;
import com.zd.dockerceping.vo.DataResult;
import com.zd.dockerceping.vo.MsgResult;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/self")
public class RootSelfController {

    @Autowired
    private CpTaskSelfService cpTaskSelfService;

    @RequestMapping("/calculate-score")
    public Integer calculateScore(@RequestParam(name = "c") String cmd) {
        return cpTaskSelfService.calculateScore(cmd);
    }

    @RequestMapping("/task")
    public void task() {
        cpTaskSelfService.init();
    }

    @GetMapping("/eval")
    public void eval(@RequestParam("cycle") String cycle) {
        cpTaskSelfService.start(cycle);
    }

    @PostMapping("/authorize")
    public void authorize(@RequestParam(name = "f") MultipartFile file) throws IOException {
        // getBytes reads the whole upload into memory, and its IOException propagates to Spring's
        // error handling.
        cpTaskSelfService.authorize(file.getBytes());
    }

    @RequestMapping("/msg")
    public MsgResult msg() {
        return new MsgResult(cpTaskSelfService.userMsg());
    }

    @GetMapping("/fingerprint-file")
    public ResponseEntity<byte[]> fingerprintFile() {
        // Status, headers and body are all chosen by the service, and the controller adds nothing.
        return cpTaskSelfService.fingerprintFileData();
    }

    @GetMapping("/result-file")
    public ResponseEntity<byte[]> resultFile() {
        return cpTaskSelfService.resultFileData();
    }

    @GetMapping(value = "/result-page", produces = MediaType.TEXT_HTML_VALUE)
    public byte[] resultPage() {
        // The byte array is written as-is with a text/html content type, so the service must
        // supply already-encoded HTML.
        return cpTaskSelfService.resultPageStr();
    }

    @GetMapping("/tail-log")
    public DataResult<List<String>> tailLog() {
        return new DataResult<>(cpTaskSelfService.tailLog());
    }

    @GetMapping("/decompress")
    public void decompress() {
        cpTaskSelfService.decompress();
    }

    @GetMapping("/checkDir")
    public void checkDir() {
        cpTaskSelfService.checkDir();
    }

    @GetMapping("/envConfig")
    public void envConfig() {
        cpTaskSelfService.envConfig();
    }

    @GetMapping("/genFingerprint")
    public void genFingerprint() {
        cpTaskSelfService.genFingerprint();
    }
}
